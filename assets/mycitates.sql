CREATE TABLE mycitates (cat INTEGER, quote TEXT);
CREATE TABLE citateslog (statustext TEXT, vk INTEGER, ok INTEGER, mm INTEGER, fb INTEGER, tw INTEGER, data INTEGER);
