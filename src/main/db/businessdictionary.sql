-- The app's prebuilt database (asset databases/businessdictionary), as SQL.
-- The build runs this file with Python's sqlite3 executescript into the binary asset.
-- A small business glossary: 15 terms (about half with definitions stored, the rest
-- downloaded by the app), 4 categories and 6 articles (bodies are fetched by the app).
-- No flashcard tables: the app's first open runs onUpgrade (user_version 5 < 6) to create them.

CREATE TABLE terms(
    id INTEGER PRIMARY KEY,
    value TEXT,
    path TEXT,
    dt_tod TEXT,
    dt_favorited TEXT,
    dt_visited TEXT,
    dt_related_terms TEXT,
    dt_examples TEXT,
    upload_to_server INTEGER DEFAULT 0
);

CREATE TABLE definitions(
    id INTEGER PRIMARY KEY,
    value TEXT,
    term_id INTEGER
);

CREATE TABLE related_terms(
    term_id INTEGER,
    related_term_id INTEGER,
    PRIMARY KEY(term_id, related_term_id)
);

CREATE TABLE examples(
    id INTEGER PRIMARY KEY,
    term_id INTEGER,
    example TEXT,
    source TEXT,
    source_url TEXT
);

CREATE TABLE categories(
    id INTEGER PRIMARY KEY,
    name TEXT,
    slug TEXT UNIQUE,
    image TEXT
);

CREATE TABLE term_categories(
    term_id INTEGER,
    category_id INTEGER,
    PRIMARY KEY(term_id, category_id)
);

CREATE TABLE articles(
    id INTEGER PRIMARY KEY,
    title TEXT,
    author TEXT,
    image TEXT,
    content_preview TEXT,
    url TEXT,
    is_slideshow INTEGER DEFAULT 0
);

CREATE TABLE article_categories(
    article_id INTEGER,
    category_id INTEGER,
    PRIMARY KEY(article_id, category_id)
);

CREATE TABLE settings(
    id INTEGER PRIMARY KEY,
    device_id TEXT,
    handshake_token TEXT,
    complete_installation INTEGER DEFAULT 0,
    last_home_content TEXT,
    dt_updated TEXT
);

CREATE TABLE users(
    id INTEGER PRIMARY KEY,
    user_id INTEGER UNIQUE,
    email TEXT,
    name TEXT,
    image TEXT,
    is_app_user INTEGER DEFAULT 0
);

-- Categories (Economics has articles only, no terms)
INSERT INTO categories(id, name, slug, image) VALUES
    (1, 'Accounting', 'accounting', 'accounting.png'),
    (2, 'Marketing', 'marketing', 'marketing.png'),
    (3, 'Management', 'management', 'management.png'),
    (4, 'Economics', 'economics', 'economics.png');

-- Terms. "cost" search: prefix 2, middle 4, ending 9.
INSERT INTO terms(id, value, path) VALUES
    (1, 'Balance Sheet', 'balance-sheet'),
    (2, 'Cost of Goods Sold', 'cost-of-goods-sold'),
    (3, 'Depreciation', 'depreciation'),
    (4, 'Fixed Cost Ratio', 'fixed-cost-ratio'),
    (5, 'Accounts Receivable', 'accounts-receivable'),
    (6, 'Brand Equity', 'brand-equity'),
    (7, 'Market Segmentation', 'market-segmentation'),
    (8, 'Target Market', 'target-market'),
    (9, 'Opportunity Cost', 'opportunity-cost'),
    (10, 'Return on Investment (ROI)', 'return-on-investment'),
    (11, 'Benchmarking', 'benchmarking'),
    (12, 'Key Performance Indicator (KPI)', 'key-performance-indicator'),
    (13, 'Market Share', 'market-share'),
    (14, 'Break-Even Point', 'break-even-point'),
    (15, 'Delegation', 'delegation');

INSERT INTO term_categories(term_id, category_id) VALUES
    (1, 1), (2, 1), (3, 1), (4, 1), (4, 3), (5, 1),
    (6, 2), (7, 2), (8, 2), (13, 2),
    (9, 3), (10, 1), (10, 3), (11, 3), (12, 3), (14, 1), (14, 3), (15, 3);

-- Definitions for terms 1, 2, 4, 6, 7, 9, 10, 14 (terms 3, 5, 8, 11, 12, 13, 15 have none).
INSERT INTO definitions(id, value, term_id) VALUES
    (1, 'A financial statement that lists what a company owns (assets), what it owes (liabilities) and the owners'' stake (equity) at a single point in time. Assets always equal liabilities plus equity.', 1),
    (2, 'The direct costs of producing the goods a company sold during a period, such as materials and the labour used to make them.', 2),
    (3, 'On the income statement, the amount subtracted from revenue to arrive at gross profit.', 2),
    (4, 'The share of a company''s total costs that stays the same whatever the level of output, found by dividing fixed costs by total costs.', 4),
    (5, 'The extra value a product earns from its name and reputation, beyond what its features alone would command.', 6),
    (6, 'The practice of dividing a broad market into smaller groups of buyers with similar needs, traits or behaviour, so that each group can be served with its own offer.', 7),
    (7, 'The value of the best alternative given up when a choice is made between options.', 9),
    (8, 'A measure of profitability equal to the gain from an investment divided by its cost, usually shown as a percentage.', 10),
    (9, 'Used to compare how efficiently money has been put to work across different projects or assets.', 10),
    (10, 'The level of sales at which total revenue equals total costs, so the business makes neither a profit nor a loss.', 14);

-- Related terms (stored in both directions) for terms 1, 2, 5, 6, 13, 9, 10.
INSERT INTO related_terms(term_id, related_term_id) VALUES
    (1, 2), (2, 1),
    (1, 5), (5, 1),
    (6, 13), (13, 6),
    (9, 10), (10, 9);

-- Examples for terms 1, 2, 6, 10.
INSERT INTO examples(id, term_id, example, source, source_url) VALUES
    (1, 1, 'The bakery''s balance sheet showed 40,000 in equipment and a 25,000 bank loan at year end.', 'Sample Business Weekly', 'http://www.sampleglossary.example/sources/1.html'),
    (2, 2, 'Rising flour prices pushed the bakery''s cost of goods sold up by twelve per cent.', 'Sample Business Weekly', 'http://www.sampleglossary.example/sources/2.html'),
    (3, 2, 'Retailers watch cost of goods sold closely because it shrinks gross margin directly.', 'Example Trade Journal', 'http://www.sampleglossary.example/sources/3.html'),
    (4, 6, 'Strong brand equity let the coffee chain charge more than its neighbours for the same cup.', 'Example Trade Journal', 'http://www.sampleglossary.example/sources/4.html'),
    (5, 10, 'The new delivery van cost 30,000 and saved 6,000 a year, a return on investment of twenty per cent.', 'Sample Business Weekly', 'http://www.sampleglossary.example/sources/5.html');

-- Articles (bodies are not stored here; the app downloads them).
INSERT INTO articles(id, title, author, image, content_preview, url, is_slideshow) VALUES
    (1, 'Reading a Balance Sheet in Ten Minutes', 'Jane Porter', 'assets://images/accounting.png', 'A short walk through the three parts of a balance sheet and what each one tells you.', 'http://www.sampleglossary.example/articles/1.html', 0),
    (2, 'Why Depreciation Matters for Small Firms', 'Luis Moreno', NULL, 'Spreading the cost of equipment over its life changes both profit and tax.', 'http://www.sampleglossary.example/articles/2.html', 0),
    (3, 'Building a Brand People Remember', 'Amy Chen', 'assets://images/marketing.png', 'Consistency, a clear promise and patience are what turn a name into a brand.', 'http://www.sampleglossary.example/articles/3.html', 0),
    (4, 'Four Habits of Effective Team Leaders', 'Peter Walsh', 'assets://images/management.png', 'A slideshow on the everyday habits that make teams work well.', 'http://www.sampleglossary.example/articles/4.html', 1),
    (5, 'Setting Goals Your Team Can Measure', 'Nina Okafor', NULL, 'Goals only help when everyone can tell whether they have been met.', 'http://www.sampleglossary.example/articles/5.html', 0),
    (6, 'Inflation Explained for Business Owners', 'Tom Becker', 'assets://images/economics.png', 'How rising prices affect costs, wages and the prices you can charge.', 'http://www.sampleglossary.example/articles/6.html', 0);

INSERT INTO article_categories(article_id, category_id) VALUES
    (1, 1), (2, 1), (3, 2), (4, 3), (5, 3), (6, 4);

PRAGMA user_version = 5;
