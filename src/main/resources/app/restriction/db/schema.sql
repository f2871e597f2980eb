-- The restriction database as the Dart side creates it: only the tables and columns that
-- RestrictionDbHelper reads or writes. RestrictionDbHelper never creates them itself.
CREATE TABLE folders (id INTEGER PRIMARY KEY, name TEXT, restrict_usage INTEGER);
CREATE TABLE app (id INTEGER PRIMARY KEY, title TEXT, pseudo_title TEXT, package TEXT, folder_id INTEGER, time_folder_added INTEGER, restrict_usage INTEGER, filter_notification INTEGER);
CREATE TABLE restrict_app_usage (id INTEGER PRIMARY KEY, b_folder INTEGER, package TEXT, folder_id INTEGER, reminder_after_open INTEGER, time_min_after_open INTEGER, time_inserted INTEGER, reminder_short_break INTEGER, time_min_short_break INTEGER);
CREATE TABLE usage_history (id INTEGER PRIMARY KEY AUTOINCREMENT, restriction_id INTEGER, time_inserted INTEGER, time_Usage_inserted_when_blocking INTEGER);
CREATE TABLE goals (id INTEGER PRIMARY KEY, is_active INTEGER);
