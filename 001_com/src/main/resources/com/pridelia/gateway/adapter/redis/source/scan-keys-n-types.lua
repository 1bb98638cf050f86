-- One step of a keyspace scan: the keys matching a pattern, each with its type.
-- ARGV[1]: the cursor to continue from ("0" starts a new scan)
-- ARGV[2]: the key pattern, as for SCAN MATCH
-- ARGV[3]: the batch size, passed to SCAN as its COUNT hint
-- Returns {cursor, {{key, type}, ...}}; the cursor is "0" once the scan is complete.
-- Read-only, so it can run with EVALSHA_RO.
local page = redis.call('SCAN', ARGV[1], 'MATCH', ARGV[2], 'COUNT', ARGV[3])
local rows = {}
for _, key in ipairs(page[2]) do
    local keyType = redis.call('TYPE', key)['ok']
    -- A key that expired since SCAN returned it has the type "none" and is left out.
    if keyType ~= 'none' then
        rows[#rows + 1] = {key, keyType}
    end
end
return {page[1], rows}
