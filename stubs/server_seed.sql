-- Seed for stubs/server.py, a stand-in for the app's web server used by tests and the start
-- example. It runs after src/main/db/businessdictionary.sql and adds what only the server holds:
-- definitions, related terms and examples for every term, article bodies, two server-only
-- articles, accounts, term and deck favourites, and flashcard decks with their cards.

-- Definitions for the terms the app database lacks them for (3, 5, 8, 11, 12, 13, 15).
INSERT INTO definitions(id, value, term_id) VALUES
    (11, 'The gradual reduction in the recorded value of a long-lived asset, such as a machine or a vehicle, spread over the years it is expected to be used.', 3),
    (12, 'Money that customers owe a business for goods or services they have received but not yet paid for.', 5),
    (13, 'The particular group of customers a business decides to aim its products and marketing at.', 8),
    (14, 'Comparing a company''s processes, costs or results with those of the best performers in its industry in order to find ways to improve.', 11),
    (15, 'A measurable value that shows how well a person, team or company is meeting an important goal.', 12),
    (16, 'A company''s sales expressed as a percentage of the total sales of all companies in the same market.', 13),
    (17, 'Handing a task, together with the authority needed to complete it, to a member of one''s team while keeping overall responsibility.', 15);

-- Related terms for every term, stored in both directions.
INSERT OR IGNORE INTO related_terms(term_id, related_term_id) VALUES
    (2, 4), (4, 2), (3, 1), (1, 3), (4, 14), (14, 4), (7, 8), (8, 7),
    (8, 13), (13, 8), (11, 12), (12, 11), (12, 10), (10, 12), (15, 11), (11, 15),
    (14, 9), (9, 14), (7, 6), (6, 7), (3, 5), (5, 3);

-- Examples for the terms the app database has none for.
INSERT INTO examples(id, term_id, example, source, source_url) VALUES
    (11, 3, 'The firm recorded 5,000 of depreciation a year on its delivery truck.', 'Sample Business Weekly', 'http://www.sampleglossary.example/sources/11.html'),
    (12, 4, 'With rent and salaries making up most of its spending, the studio had a fixed cost ratio of 0.7.', 'Example Trade Journal', 'http://www.sampleglossary.example/sources/12.html'),
    (13, 5, 'Slow-paying clients left the agency with 80,000 in accounts receivable.', 'Sample Business Weekly', 'http://www.sampleglossary.example/sources/13.html'),
    (14, 7, 'The gym used market segmentation to design separate offers for students and retirees.', 'Example Trade Journal', 'http://www.sampleglossary.example/sources/14.html'),
    (15, 8, 'The toy maker''s target market is parents of children under five.', 'Sample Business Weekly', 'http://www.sampleglossary.example/sources/15.html'),
    (16, 9, 'The opportunity cost of keeping the cash in the safe was the interest it could have earned.', 'Example Trade Journal', 'http://www.sampleglossary.example/sources/16.html'),
    (17, 11, 'Benchmarking against the fastest rival showed the warehouse took twice as long to ship orders.', 'Sample Business Weekly', 'http://www.sampleglossary.example/sources/17.html'),
    (18, 12, 'The support team''s key performance indicator is the share of calls solved on first contact.', 'Example Trade Journal', 'http://www.sampleglossary.example/sources/18.html'),
    (19, 13, 'After the new flavour launched, the brand''s market share rose from 8 to 11 per cent.', 'Sample Business Weekly', 'http://www.sampleglossary.example/sources/19.html'),
    (20, 14, 'Selling at 10 a unit with 6 of variable cost, the shop reaches its break-even point at 500 units a month.', 'Example Trade Journal', 'http://www.sampleglossary.example/sources/20.html'),
    (21, 15, 'Delegation of the weekly report freed the manager to meet new clients.', 'Sample Business Weekly', 'http://www.sampleglossary.example/sources/21.html');

-- Two articles the app database does not have (categories 1 and 4).
INSERT INTO articles(id, title, author, image, content_preview, url, is_slideshow) VALUES
    (7, 'Closing the Books at Month End', 'Jane Porter', NULL, 'A simple checklist that turns month-end closing from a scramble into a routine.', 'http://www.sampleglossary.example/articles/7.html', 0),
    (8, 'Supply and Demand in Everyday Pricing', 'Tom Becker', 'assets://images/economics.png', 'Why the price of umbrellas goes up when it rains, and what that means for your prices.', 'http://www.sampleglossary.example/articles/8.html', 0);

INSERT INTO article_categories(article_id, category_id) VALUES (7, 1), (8, 4);

-- Article bodies: paragraphs separated by newlines; article 4 is a slideshow (JSON text).
CREATE TABLE article_contents(article_id INTEGER PRIMARY KEY, content TEXT);

INSERT INTO article_contents(article_id, content) VALUES
    (1, 'A balance sheet is a snapshot. It shows, on one particular day, everything a business owns, everything it owes, and what is left over for the owners. Unlike the income statement, which tells the story of a whole year, the balance sheet freezes a single moment, usually the last day of a month or a year.
The first part lists the assets. Current assets are things that will turn into cash within a year: money in the bank, stock waiting to be sold and accounts receivable, the amounts customers still owe. Non-current assets last longer, such as buildings, machines, vehicles and computers. These are shown at their cost less the depreciation charged so far, which is why an old van may appear at a fraction of its price.
The second part lists the liabilities. Current liabilities must be paid within a year: bills from suppliers, wages owed, taxes due and the part of any loan that falls due soon. Non-current liabilities are longer debts, such as a bank loan repaid over five years. Reading the two current totals side by side tells you whether the business can pay its near-term bills.
The third part is equity, the owners'' stake. It is made up of the money the owners put in plus the profits kept in the business over the years, less any losses. Because of the way double-entry bookkeeping works, assets always equal liabilities plus equity. If the two sides do not match, something has been recorded wrongly.
So where do you start when you have only ten minutes? First, compare current assets with current liabilities. A ratio well above one suggests the business can meet its short-term bills. Second, look at total debt against equity. A company funded mostly by borrowing carries more risk when sales fall. Third, compare this balance sheet with last year''s. Growing receivables with flat sales can mean customers are paying more slowly.
Finally, remember what the balance sheet does not show. It says nothing about how profitable the year was, how strong the brand is or how skilled the staff are. Read it together with the income statement and the cash flow statement, and it becomes one of the most useful pages a business produces.'),
    (2, 'When a small firm buys a machine for 10,000 that will last five years, charging the whole amount against the first year would make that year look terrible and the next four look too good.
Depreciation spreads the cost instead, for example 2,000 a year. Profit then reflects the real cost of using the machine, and in many places the yearly charge also reduces the tax bill.'),
    (3, 'A brand is the promise a customer expects a business to keep. People remember brands that keep the same promise every time, in every shop, advert and phone call.
Start with one clear idea of what you stand for, say it the same way everywhere, and be patient: recognition is built over years, not weeks.'),
    (4, '{"slides":[{"title":"1. They set clear goals","image":"assets://images/management.png","content":"Good leaders make sure everyone knows what success looks like and how it will be measured."},{"title":"2. They delegate","image":"","content":"They hand over real tasks together with the authority to complete them, and resist the urge to take them back."},{"title":"3. They give feedback often","image":"","content":"Short, frequent and specific feedback helps people improve long before the yearly review."},{"title":"4. They listen","image":"assets://images/management.png","content":"Teams share problems early when they know they will be heard rather than blamed."}]}'),
    (5, 'A goal such as improve customer service is hard to act on, because nobody can tell when it has been reached.
Turn it into something measurable, such as answering every email within one working day, and pick a key performance indicator the whole team can see each week.'),
    (6, 'Inflation is a general rise in prices over time. When it is high, the money a business receives next month buys less than the same money today.
Costs such as materials, rent and wages tend to rise, so owners must review their prices more often and keep an eye on the cash tied up in stock and unpaid invoices.'),
    (7, 'Closing the books means checking that every transaction of the month has been recorded before the figures are reported.
A simple checklist helps: reconcile each bank account, record any unpaid bills and uncollected invoices, charge the month''s depreciation and compare the totals with the budget.
Done every month, the year-end close becomes far easier.'),
    (8, 'When many people want something and little of it is available, its price tends to rise; when there is plenty and few buyers, it tends to fall.
Umbrella sellers know this well. For your own prices, ask how much customers want your product and how many others offer it.');

-- Accounts (passwords stored as sha256 hex: dana123, omar123). New sign-ups get ids from 20.
CREATE TABLE accounts(
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    email TEXT UNIQUE,
    password TEXT,
    name TEXT,
    picture TEXT DEFAULT ''
);

INSERT INTO accounts(id, email, password, name, picture) VALUES
    (5, 'dana@sampleglossary.example', 'fb3c938f7b5868a3cdd6c1c3c44190373fa145949dbff668b121c9a1efec2e44', 'Dana Reyes', ''),
    (9, 'omar@sampleglossary.example', '56318228b3a39a2af341c080cc2d8b1d7e088ed24bd28d6cc9b34a8711253434', 'Omar Lindqvist', '');

UPDATE sqlite_sequence SET seq = 19 WHERE name = 'accounts';

-- Term favourites per account (they decide the popular terms).
CREATE TABLE term_favorites(user_id INTEGER, term_id INTEGER, PRIMARY KEY(user_id, term_id));

INSERT INTO term_favorites(user_id, term_id) VALUES
    (5, 2), (5, 4), (5, 9), (5, 10),
    (9, 1), (9, 2), (9, 6), (9, 10);

-- Flashcard decks and cards (101-104 are the app's trending decks; 107 is private).
CREATE TABLE decks(
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    user_id INTEGER,
    name TEXT,
    subject TEXT DEFAULT '',
    description TEXT DEFAULT '',
    dt_update TEXT,
    public INTEGER DEFAULT 0,
    deleted INTEGER DEFAULT 0
);

CREATE TABLE cards(
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    deck_id INTEGER,
    front_content TEXT,
    back_content TEXT,
    dt_update TEXT,
    deleted INTEGER DEFAULT 0
);

CREATE TABLE deck_favorites(user_id INTEGER, deck_id INTEGER, PRIMARY KEY(user_id, deck_id));

INSERT INTO decks(id, user_id, name, subject, description, dt_update, public, deleted) VALUES
    (101, 5, 'Accounting Basics', 'Accounting', 'Core terms from the balance sheet and income statement.', '2015-03-10 09:15:00', 1, 0),
    (102, 5, 'Marketing Essentials', 'Marketing', 'Terms for planning and positioning products.', '2015-03-12 14:30:00', 1, 0),
    (103, 9, 'Management Fundamentals', 'Management', 'Everyday ideas for running teams and projects.', '2015-04-02 11:00:00', 1, 0),
    (104, 9, 'Economics Starter', 'Economics', 'A first set of economic ideas for business.', '2015-04-20 16:45:00', 1, 0),
    (105, 5, 'Finance Terms', 'Finance', 'Words used when raising and managing money.', '2015-05-05 10:00:00', 1, 0),
    (106, 9, 'Sales Vocabulary', 'Sales', 'Terms from the sales floor.', '2015-05-18 13:20:00', 1, 0),
    (107, 9, 'My Private Notes', '', '', '2015-06-01 08:00:00', 0, 0);

INSERT INTO cards(id, deck_id, front_content, back_content, dt_update, deleted) VALUES
    (1001, 101, 'Balance Sheet', 'A statement of what a company owns, what it owes and the owners'' stake at one point in time.', '2015-03-10 09:15:00', 0),
    (1002, 101, 'Cost of Goods Sold', 'The direct costs of producing the goods a company sold during a period.', '2015-03-10 09:15:00', 0),
    (1003, 101, 'Depreciation', 'Spreading the cost of a long-lived asset over the years in which it is used, so each year carries a fair share of that cost and profit is not distorted by one large purchase.', '2015-03-10 09:15:00', 0),
    (1004, 101, 'Accounts Receivable', 'Money owed to a company by customers who bought on credit.', '2015-03-10 09:15:00', 0),
    (1005, 101, 'Equity', 'The owners'' claim on the business: assets minus liabilities.', '2015-03-10 09:15:00', 0),
    (1006, 102, 'Brand Equity', 'The extra value a product earns from its name and reputation.', '2015-03-12 14:30:00', 0),
    (1007, 102, 'Market Segmentation', 'Dividing a market into groups of buyers with similar needs.', '2015-03-12 14:30:00', 0),
    (1008, 102, 'Target Market', 'The group of customers a business chooses to serve.', '2015-03-12 14:30:00', 0),
    (1009, 102, 'Market Share', 'A company''s sales as a percentage of the total sales in its market.', '2015-03-12 14:30:00', 0),
    (1010, 103, 'Delegation', 'Giving a team member the authority and responsibility to carry out a task.', '2015-04-02 11:00:00', 0),
    (1011, 103, 'Benchmarking', 'Comparing your processes and results with those of the best performers.', '2015-04-02 11:00:00', 0),
    (1012, 103, 'Key Performance Indicator', 'A measurable value that shows how well a goal is being met.', '2015-04-02 11:00:00', 0),
    (1013, 103, 'Return on Investment', 'The gain from an investment divided by its cost.', '2015-04-02 11:00:00', 0),
    (1014, 104, 'Opportunity Cost', 'The value of the best alternative given up when making a choice.', '2015-04-20 16:45:00', 0),
    (1015, 104, 'Inflation', 'A general rise in prices that reduces what money can buy.', '2015-04-20 16:45:00', 0),
    (1016, 104, 'Supply', 'The amount of a good that producers are willing to sell at each price.', '2015-04-20 16:45:00', 0),
    (1017, 104, 'Demand', 'The amount of a good that buyers are willing to purchase at each price.', '2015-04-20 16:45:00', 0),
    (1018, 104, 'Break-Even Point', 'The sales level at which total revenue equals total costs.', '2015-04-20 16:45:00', 0),
    (1019, 105, 'Liquidity', 'How quickly an asset can be turned into cash without losing value.', '2015-05-05 10:00:00', 0),
    (1020, 105, 'Working Capital', 'Current assets minus current liabilities.', '2015-05-05 10:00:00', 0),
    (1021, 105, 'Dividend', 'A share of profits paid to shareholders.', '2015-05-05 10:00:00', 0),
    (1022, 106, 'Lead', 'A person or company that may become a customer.', '2015-05-18 13:20:00', 0),
    (1023, 106, 'Upselling', 'Encouraging a customer to buy a more expensive version of a product.', '2015-05-18 13:20:00', 0),
    (1024, 106, 'Churn Rate', 'The share of customers who stop buying over a period.', '2015-05-18 13:20:00', 0),
    (1025, 107, 'Accrual', 'Recording revenue or expense when it is earned or incurred, not when cash moves.', '2015-06-01 08:00:00', 0),
    (1026, 107, 'Overhead', 'Ongoing business costs not tied to a specific product.', '2015-06-01 08:00:00', 0);

INSERT INTO deck_favorites(user_id, deck_id) VALUES (5, 103), (9, 101);
