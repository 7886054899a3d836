-- Schema of the asset database src/main/assets/db/progress, which DatabaseHelper installs.
-- Made with: sqlite3 src/main/assets/db/progress < src/main/db/progress.sql
CREATE TABLE progress (
    _id INTEGER PRIMARY KEY,
    categ_number INTEGER DEFAULT 0,
    image_number INTEGER DEFAULT 0,
    order_id INTEGER DEFAULT 0,
    locked INTEGER DEFAULT 0,
    was_completed INTEGER DEFAULT 0,
    placed INTEGER DEFAULT 0,
    width INTEGER DEFAULT 0,
    height INTEGER DEFAULT 0,
    collection_nr INTEGER DEFAULT 0
);
