CREATE TABLE myproverbs (code INTEGER PRIMARY KEY AUTOINCREMENT, catID INTEGER, proverb TEXT);
CREATE TABLE mycategories (code INTEGER PRIMARY KEY AUTOINCREMENT, cat_name TEXT, nums INTEGER DEFAULT 0);
INSERT INTO mycategories (code, cat_name) VALUES
(-1, 'Все пословицы'),
(135, 'Русские'),
(136, 'Английские'),
(137, 'Немецкие'),
(138, 'Французские'),
(139, 'Японские'),
(140, 'Китайские'),
(141, 'Арабские'),
(142, 'Еврейские');
CREATE TABLE proverblog (code INTEGER PRIMARY KEY AUTOINCREMENT, proverb TEXT, vk TEXT, ok TEXT, mm TEXT, fb TEXT, tw TEXT, data INTEGER);
