-- Stand-in for the app's content server: schema of the facilities database the server builds for download
-- (the same tables and views as the app's facilities_db_on_connect_fixes in res/values/database.xml).
CREATE TABLE IF NOT EXISTS Facility (id INTEGER PRIMARY KEY AUTOINCREMENT, guideId INTEGER NOT NULL, tripId INTEGER NOT NULL DEFAULT 0, facilityTypeId INTEGER NOT NULL, latitude REAL NOT NULL DEFAULT 0, longitude REAL NOT NULL DEFAULT 0, facilityName TEXT, facilityDescription TEXT);
CREATE TABLE IF NOT EXISTS FacilityType (id INTEGER PRIMARY KEY AUTOINCREMENT, seqOrder INTEGER NOT NULL DEFAULT 0, facilityTypeId INTEGER NOT NULL, language TEXT, facilityGroupId INTEGER NOT NULL DEFAULT 0, facilityTypeName TEXT, minZoomLevel INTEGER NOT NULL DEFAULT 0);
CREATE TABLE IF NOT EXISTS FacilityGroup (id INTEGER PRIMARY KEY AUTOINCREMENT, facilityGroupId INTEGER NOT NULL, language TEXT, seqOrder INTEGER NOT NULL DEFAULT 0, name TEXT);
