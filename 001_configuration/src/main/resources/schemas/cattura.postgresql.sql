CREATE TABLE IF NOT EXISTS "TableVersion" ("name" VARCHAR(255) PRIMARY KEY, "version" INTEGER NOT NULL DEFAULT 0);
CREATE TABLE IF NOT EXISTS "Store" ("id" SERIAL PRIMARY KEY, "store" VARCHAR(255), "key" VARCHAR(255), "value" TEXT, "type" VARCHAR(255));
CREATE TABLE IF NOT EXISTS "FileStorageEntry" ("id" SERIAL PRIMARY KEY, "hash" VARCHAR(255), "name" VARCHAR(255), "dateCreated" BIGINT, "tags" TEXT DEFAULT '[]');
CREATE TABLE IF NOT EXISTS "LectureTemplateOptionHistoryInstance" ("instance" TEXT DEFAULT '{}', "name" VARCHAR(255), "hash" VARCHAR(255), "tstamp" BIGINT);
CREATE TABLE IF NOT EXISTS "MediaPackageIndexEntry" ("id" SERIAL PRIMARY KEY, "mediaPackageID" VARCHAR(255), "mediaPackagePath" VARCHAR(1024), "timestamp" BIGINT, "error" TEXT);
CREATE TABLE IF NOT EXISTS "OAuthToken" ("id" SERIAL PRIMARY KEY, "service" VARCHAR(255), "username" VARCHAR(255), "token" VARCHAR(255), "secret" VARCHAR(255), "source" VARCHAR(127), "label" VARCHAR(255), "refreshToken" VARCHAR(255), "hidden" BOOLEAN DEFAULT FALSE);
INSERT INTO "TableVersion" ("name", "version") VALUES ('OAuthToken', 4) ON CONFLICT DO NOTHING;
