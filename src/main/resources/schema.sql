-- Tables the jobs read and write, created on an empty database (H2). One section per part.

-- ==== settings and cache (persistence) ====

-- ==== login and accounts ====

-- ==== trust stores ====

-- ==== v3 entities core ====

-- ==== html, attachments, export and import ====

-- ==== udf, filters, search ====
