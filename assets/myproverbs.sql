CREATE TABLE myproverbs (code INTEGER PRIMARY KEY AUTOINCREMENT, catID INTEGER, proverb TEXT);
CREATE TABLE mycategories (code INTEGER PRIMARY KEY AUTOINCREMENT, cat_name TEXT, nums INTEGER DEFAULT 0);
INSERT INTO mycategories (code, cat_name) VALUES
(-1, 'Все пословицы'),
(134, 'Русские'),
(135, 'Английские'),
(136, 'Немецкие'),
(137, 'Французские'),
(138, 'Японские'),
(139, 'Китайские'),
(140, 'Арабские'),
(141, 'Еврейские');
CREATE TABLE proverblog (code INTEGER PRIMARY KEY AUTOINCREMENT, proverb TEXT, vk TEXT, ok TEXT, mm TEXT, fb TEXT, tw TEXT, data INTEGER);
