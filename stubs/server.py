"""A stand-in for the app's web server, for tests and the start example.

Usage: python3 stubs/server.py PORT   (PORT 0 picks a free port)

It listens on 127.0.0.1, prints one line "PORT <n>" once listening and serves until killed.
Its data is an in-memory SQLite database built at start from the app's database SQL
(src/main/db/businessdictionary.sql) and stubs/server_seed.sql. Answers are JSON and are
computed from the stored data and what each request sends; the shapes are the ones the app's
callers read.
"""

import datetime
import hashlib
import json
import os
import sqlite3
import sys
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

HERE = os.path.dirname(os.path.abspath(__file__))
APP_SQL = os.path.join(HERE, '..', 'src', 'main', 'db', 'businessdictionary.sql')
SEED_SQL = os.path.join(HERE, 'server_seed.sql')

db = sqlite3.connect(':memory:', check_same_thread=False)
db.row_factory = sqlite3.Row
lock = threading.Lock()


def load_data():
    for path in (APP_SQL, SEED_SQL):
        with open(path, encoding='utf-8') as f:
            db.executescript(f.read())


def now():
    return datetime.datetime.now(datetime.timezone.utc).strftime('%Y-%m-%d %H:%M:%S')


def id_list(text):
    """'1, 2,x' -> [1, 2]; None or '' -> []."""
    return [int(part) for part in (text or '').split(',') if part.strip().isdigit()]


def first_id(text):
    ids = id_list(text)
    return ids[0] if ids else 0


def rows(sql, params=()):
    return db.execute(sql, params).fetchall()


# ---- glossary (api/mobile/secure/get.php) ----

def article_json(row):
    # The app reads the id with getString and treats JSON null as "no image".
    return {'id': str(row['id']), 'title': row['title'], 'author': row['author'],
            'image': row['image'], 'content_preview': row['content_preview'],
            'url': row['url'], 'category_slug': row['slug']}


ARTICLE_SQL = ('SELECT articles.*, categories.slug FROM articles'
               ' JOIN article_categories ON article_categories.article_id = articles.id'
               ' JOIN categories ON categories.id = article_categories.category_id')


def related_terms(term_id):
    return [{'id': str(r['id']), 'name': r['value'], 'path': r['path']} for r in rows(
        'SELECT terms.* FROM related_terms JOIN terms ON terms.id = related_terms.related_term_id'
        ' WHERE related_terms.term_id = ? ORDER BY terms.id', (term_id,))]


def examples(term_id):
    return [{'id': str(r['id']), 'example': r['example'], 'source': r['source'],
             'source_url': r['source_url']}
            for r in rows('SELECT * FROM examples WHERE term_id = ? ORDER BY id', (term_id,))]


def term_json(term_id):
    definitions = [{'id': r['id'], 'definition': r['value']} for r in rows(
        'SELECT * FROM definitions WHERE term_id = ? ORDER BY id', (term_id,))]
    return {'term': {'term_id': term_id, 'definitions': definitions,
                     'related_terms': related_terms(term_id), 'examples': examples(term_id)}}


def term_of_the_day():
    terms = rows('SELECT DISTINCT terms.id, terms.value FROM terms'
                 ' JOIN definitions ON definitions.term_id = terms.id ORDER BY terms.id')
    if not terms:
        return {}
    today = datetime.date.today()
    term = terms[today.toordinal() % len(terms)]
    definition = rows('SELECT value FROM definitions WHERE term_id = ? ORDER BY id LIMIT 1',
                      (term['id'],))[0]['value']
    return {'id': str(term['id']), 'name': term['value'],
            'date_ymd': today.strftime('%Y-%m-%d'), 'definition': definition}


def api_get(q):
    kind = q.get('type')
    if kind == 'initialize_app':
        articles = rows(ARTICLE_SQL + ' ORDER BY articles.id DESC LIMIT 6')
        return {'articles': [article_json(r) for r in articles], 'tod': term_of_the_day()}
    if kind == 'get_term':
        if ',' in q.get('term_id', ''):
            return [term_json(i) for i in id_list(q['term_id'])
                    if rows('SELECT id FROM terms WHERE id = ?', (i,))]
        return term_json(first_id(q.get('term_id')))
    if kind == 'get_related_terms':
        return {'related_terms': related_terms(first_id(q.get('term_id')))}
    if kind == 'get_examples':
        return {'examples': examples(first_id(q.get('term_id')))}
    if kind == 'get_popular_terms':
        popular = rows('SELECT terms.id, terms.value, COUNT(*) AS n FROM term_favorites'
                       ' JOIN terms ON terms.id = term_favorites.term_id'
                       ' GROUP BY terms.id ORDER BY n DESC, terms.id LIMIT 20')
        return {'popular_terms': [{'id': str(r['id']), 'name': r['value']} for r in popular]}
    if kind == 'get_articles_by_category':
        articles = rows(ARTICLE_SQL + ' WHERE categories.slug = ? ORDER BY articles.id',
                        (q.get('category_slug'),))
        return {'articles': [article_json(r) for r in articles]}
    if kind == 'get_article':
        found = rows('SELECT content FROM article_contents WHERE article_id = ?',
                     (first_id(q.get('article_id')),))
        return {'content': found[0]['content'] if found else ''}
    if kind == 'sync_favorites':
        user_id = q.get('user_id')
        for term_id in id_list(q.get('favorited_term_id_string')):
            db.execute('INSERT OR IGNORE INTO term_favorites(user_id, term_id) VALUES (?, ?)',
                       (user_id, term_id))
        for term_id in id_list(q.get('unfavorited_term_id_string')):
            db.execute('DELETE FROM term_favorites WHERE user_id = ? AND term_id = ?',
                       (user_id, term_id))
        return [{'term_id': r['term_id']} for r in rows(
            'SELECT term_id FROM term_favorites WHERE user_id = ? ORDER BY term_id', (user_id,))]
    if kind == 'get_user_info':
        found = [rows('SELECT * FROM accounts WHERE id = ?', (i,))
                 for i in id_list(q.get('user_id_string'))]
        return [{'user_id': r[0]['id'], 'name': r[0]['name'], 'picture': r[0]['picture']}
                for r in found if r]
    return None


# ---- accounts (flashcards/mobile/api/user.php) ----

def account_json(row):
    return {'success': 1, 'user_id': str(row['id']), 'email': row['email'],
            'name': row['name'], 'picture': row['picture'] or ''}


def api_user(q, form):
    email = form.get('email', '').strip()
    password = form.get('password', '')
    digest = hashlib.sha256(password.encode('utf-8')).hexdigest()
    found = rows('SELECT * FROM accounts WHERE email = ?', (email,))
    if 'login' in q:
        if not found or found[0]['password'] != digest:
            return {'success': 0, 'error_message': 'Wrong email or password.'}
        return account_json(found[0])
    if 'sign_up' in q:
        if not email or not password:
            return {'success': 0, 'error_message': 'Please enter an email and a password.'}
        if found:
            return {'success': 0, 'error_message': 'This email is already registered.'}
        cursor = db.execute('INSERT INTO accounts(email, password, name, picture)'
                            ' VALUES (?, ?, ?, ?)', (email, digest, email.split('@')[0], ''))
        return account_json(rows('SELECT * FROM accounts WHERE id = ?', (cursor.lastrowid,))[0])
    if 'forgot_pw' in q:
        return {'success': 1}
    return None


# ---- flashcard decks (flashcards/mobile/api/deck.php, sync_flashcards.php) ----

def deck_json(row):
    cards = rows('SELECT * FROM cards WHERE deck_id = ? AND deleted = 0 ORDER BY id', (row['id'],))
    return {'id': row['id'], 'user_id': row['user_id'], 'name': row['name'],
            'subject': row['subject'] or '', 'description': row['description'] or '',
            'dt_update': row['dt_update'] or '', 'public': row['public'],
            'deleted': row['deleted'],
            'cards': [{'id': c['id'], 'front_content': c['front_content'],
                       'back_content': c['back_content'], 'dt_update': c['dt_update'] or ''}
                      for c in cards]}


def api_deck(q):
    action = q.get('action')
    user_id = q.get('user_id')
    if action == 'sync_favorited_decks':
        for deck_id in id_list(q.get('favorited_deck_id_string')):
            db.execute('INSERT OR IGNORE INTO deck_favorites(user_id, deck_id) VALUES (?, ?)',
                       (user_id, deck_id))
        for deck_id in id_list(q.get('unfavorited_deck_id_string')):
            db.execute('DELETE FROM deck_favorites WHERE user_id = ? AND deck_id = ?',
                       (user_id, deck_id))
        decks = rows('SELECT decks.* FROM deck_favorites JOIN decks ON decks.id = deck_favorites.deck_id'
                     ' WHERE deck_favorites.user_id = ? AND decks.deleted = 0 ORDER BY decks.id',
                     (user_id,))
        return [deck_json(d) for d in decks]
    if action == 'get_recommended':
        decks = rows('SELECT * FROM decks WHERE public = 1 AND deleted = 0 AND user_id != ?'
                     ' ORDER BY id', (user_id,))
        return [deck_json(d) for d in decks]
    return None


def store_deck(user_id, deck, create=True):
    """Inserts (if create) or updates one deck and its cards; returns (deck id, [(phone id, server id)])."""
    deck_id = int(deck.get('online_deck_id') or 0)
    fields = (deck.get('name'), deck.get('subject'), deck.get('description'),
              deck.get('dt_update'), deck.get('public'), deck.get('deleted'))
    if deck_id == 0:
        deck_id = db.execute(
            'INSERT INTO decks(user_id, name, subject, description, dt_update, public, deleted)'
            ' VALUES (?, ?, COALESCE(?, \'\'), COALESCE(?, \'\'), COALESCE(?, ?),'
            ' COALESCE(?, 0), COALESCE(?, 0))',
            (user_id,) + fields[:4] + (now(),) + fields[4:]).lastrowid
    else:
        db.execute('UPDATE decks SET name = COALESCE(?, name), subject = COALESCE(?, subject),'
                   ' description = COALESCE(?, description), dt_update = COALESCE(?, dt_update),'
                   ' public = COALESCE(?, public), deleted = COALESCE(?, deleted) WHERE id = ?',
                   fields + (deck_id,))
    card_ids = []
    for card in deck.get('cards') or []:
        card_id = int(card.get('online_card_id') or 0)
        values = (card.get('front_content'), card.get('back_content'), card.get('dt_update'),
                  card.get('deleted'))
        if card_id == 0:
            if not create:
                continue
            card_id = db.execute(
                'INSERT INTO cards(deck_id, front_content, back_content, dt_update, deleted)'
                ' VALUES (?, COALESCE(?, \'\'), COALESCE(?, \'\'), COALESCE(?, ?), COALESCE(?, 0))',
                (deck_id,) + values[:3] + (now(),) + values[3:]).lastrowid
        else:
            db.execute('UPDATE cards SET front_content = COALESCE(?, front_content),'
                       ' back_content = COALESCE(?, back_content),'
                       ' dt_update = COALESCE(?, dt_update), deleted = COALESCE(?, deleted)'
                       ' WHERE id = ?', values + (card_id,))
        card_ids.append((card.get('card_id'), card_id))
    return deck_id, card_ids


def api_sync(q, body):
    try:
        decks = json.loads(body.decode('utf-8')).get('decks') or []
    except (ValueError, AttributeError):
        decks = []
    user_id = q.get('user_id')
    if q.get('sync') == 'one':
        if not decks:
            return {'online_deck_id': 0, 'phone_card_ids': [], 'online_card_ids': []}
        deck_id, card_ids = store_deck(user_id, decks[0])
        return {'online_deck_id': deck_id,
                'phone_card_ids': [phone for phone, _ in card_ids],
                'online_card_ids': [online for _, online in card_ids]}
    if q.get('sync') == 'all':
        # Only decks and cards with an online id are updated; new ones get theirs from sync=one.
        sent = [store_deck(user_id, deck, False)[0] for deck in decks
                if int(deck.get('online_deck_id') or 0)]
        others = [d for d in rows('SELECT * FROM decks WHERE user_id = ? AND deleted = 0'
                                  ' ORDER BY id', (user_id,)) if d['id'] not in sent]
        return {'success': True, 'decks': [deck_json(d) for d in others]}
    return None


# ---- HTTP ----

class Handler(BaseHTTPRequestHandler):

    def answer(self, method):
        url = urlparse(self.path)
        q = {key: values[0] for key, values in parse_qs(url.query, keep_blank_values=True).items()}
        length = int(self.headers.get('Content-Length') or 0)
        body = self.rfile.read(length) if length else b''
        result = None
        with lock:
            if method == 'GET' and url.path == '/api/mobile/secure/get.php':
                result = api_get(q)
            elif method == 'GET' and url.path == '/flashcards/mobile/api/deck.php':
                result = api_deck(q)
            elif method == 'POST' and url.path == '/flashcards/mobile/api/user.php':
                form = {key: values[0] for key, values in
                        parse_qs(body.decode('utf-8'), keep_blank_values=True).items()}
                result = api_user(q, form)
            elif method == 'POST' and url.path == '/flashcards/mobile/api/sync_flashcards.php':
                result = api_sync(q, body)
            db.commit()
        status = 200 if result is not None else 404
        data = json.dumps(result if result is not None else {'error': 'not found'}).encode('utf-8')
        self.send_response(status)
        self.send_header('Content-Type', 'application/json; charset=utf-8')
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        self.answer('GET')

    def do_POST(self):
        self.answer('POST')

    def log_message(self, format, *args):
        pass


def main():
    load_data()
    server = ThreadingHTTPServer(('127.0.0.1', int(sys.argv[1]) if len(sys.argv) > 1 else 0), Handler)
    print('PORT %d' % server.server_address[1], flush=True)
    server.serve_forever()


if __name__ == '__main__':
    main()
