#!/usr/bin/env python3
"""Stand-in for the safety-confirmation server that the app talks to: a small working
replacement of it, for local runs and tests. It is not the real server.

    python3 server.py PORT [--seed SEED.json] [--data DIR]

PORT 0 picks a free port. The first line on stdout is `listening on http://127.0.0.1:<port>`.
The seed defaults to seed.json beside this file and is read once at start. Everything the
server writes goes into DIR (default: a new temporary directory): files/ (message attachments
and uploaded answer photos and voice clips), outbox.jsonl (test mails, one JSON object a line,
never sent) and state.json (the whole state, rewritten after each change).

Logins: an account holder logs in with the user id and password; family member N (1..6) of an
account logs in as `<user id>-N` with the account's family password. The app sends the
lowercase MD5 hex of the password; every call is checked against it. Replies carry rcode 0 (done),
1 (request refused: wrong input or state; field errors in `errinfo` or `field`/`message`) or 100
(wrong credentials); a fault in the server gives HTTP 500 with rcode -99. Python 3 standard
library only; one line per request goes to stderr.
"""
import argparse, datetime, hashlib, json, mimetypes, os, re, secrets, sys, tempfile, threading
import traceback, urllib.parse, uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

S = {}                      # the whole state (saved to state.json)
DATA = ''                   # data directory
LOCK = threading.RLock()
PREF_MAX = 47               # prefecture index 0 = not set, 1..47
MAIL_RE = re.compile(r'[^@\s]+@[^@\s]+\.[^@\s]+')
PASS_RE = re.compile(r'[\x21-\x7e]{4,32}')
INFO_KEYS = ('SEI', 'MEI', 'SEI_KANA', 'MEI_KANA', 'TEL', 'PREFECTURE_ID', 'CITY', 'SEX', 'AGE', 'EMAIL')
AUTH_KEYS = ('introduction_se_flg', 'system_manager_flg', 'group_manager_flg', 'message_manager_flg',
             'view_manager_flg')
PAGES = ('user', 'message', 'bulletin', 'bbs_redirect', 'system')   # /<page>/index/para/<key>
FMT = '%Y/%m/%d %H:%M'


class Fail(Exception):
    def __init__(self, reply):
        self.reply = reply


def now():
    return datetime.datetime.now().strftime(FMT)


def md5(s):
    return hashlib.md5(s.encode('utf-8')).hexdigest()


def refuse(msg='認証に失敗しました'):
    raise Fail({'rcode': 100, 'message': msg})


def bad(msg, **extra):
    raise Fail(dict({'rcode': 1, 'message': msg}, **extra))


def save():
    tmp = os.path.join(DATA, 'state.json.tmp')
    with open(tmp, 'w', encoding='utf-8') as f:
        json.dump(S, f, ensure_ascii=False, indent=1)
    os.replace(tmp, os.path.join(DATA, 'state.json'))


# ---------------------------------------------------------------- seed

def load(seed_path):
    with open(seed_path, encoding='utf-8') as f:
        seed = json.load(f)
    S.update(option=seed.get('option', {}), optmail=int(seed.get('optmail', 0)),
             optfami=int(seed.get('optfami', 1)), users={}, messages={}, answers={}, janpi={},
             tokens={}, keys={}, next_janpi=1)
    for u in seed['users']:
        S['users'][u['id']] = {
            'id': u['id'], 'password': u['password'], 'uuid': str(uuid.uuid5(uuid.NAMESPACE_URL, 'user:' + u['id'])),
            'name': u['name'], 'kana': u.get('kana', ''), 'belong': u.get('belong', ''),
            'position': u.get('position', ''), 'auth': {k: bool(u.get('auth', {}).get(k)) for k in AUTH_KEYS},
            'prefs': (u.get('prefs', []) + [0] * 3)[:3], 'mails': (u.get('mails', []) + [''] * 6)[:6],
            'family_password': u.get('family_password', ''), 'family_comment': u.get('family_comment', ''),
            'family': {str(f['no']): {'name': f['name'], 'kana': f.get('kana', ''), 'pref': f.get('pref', 0),
                                      'mails': (f.get('mails', []) + [''] * 3)[:3]} for f in u.get('family', [])}}
        for fam, j in u.get('janpi', {}).items():
            S['janpi'][u['id'] + '|' + fam] = {'info': j.get('info') or blank_info(), 'history': j.get('history', [])}
            for h in j.get('history', []):
                S['next_janpi'] = max(S['next_janpi'], int(h['JANPI_ID']) + 1)
    msgs = list(seed['messages'])
    g = seed.get('generated')
    if g:
        items = next(m['items'] for m in msgs if m['id'] == g['items_from'])
        t0 = datetime.datetime.strptime(g['first_send'], FMT)
        for i in range(g['count']):
            n = i + 1
            msgs.append({'id': g['first_id'] + i, 'title': g['title'].format(n=n), 'text': g['text'].format(n=n),
                         'send': (t0 + datetime.timedelta(days=i * g['days_apart'])).strftime(FMT),
                         'ended': g.get('ended', True), 'request': '1', 'commflg': True, 'external_link': 0,
                         'items': items})
    for m in msgs:
        tmpfile = ''
        if m.get('attachment'):
            tmpfile = 'msg/%d/%s' % (m['id'], m['attachment']['name'])
            write_file(tmpfile, m['attachment']['text'].encode('utf-8'))
        S['messages'][str(m['id'])] = {
            'id': m['id'], 'title': m['title'], 'text': m.get('text', ''), 'send': m['send'],
            'ended': bool(m.get('ended')), 'request': str(m.get('request', '1')), 'commflg': bool(m.get('commflg', True)),
            'external_link': int(m.get('external_link', 0)), 'items': m.get('items', []), 'tmpfile': tmpfile}
    for a in seed.get('answers', []):
        S['answers']['%s|%s|%s' % (a['report'], a['user'], a['family'])] = {
            'codes': a['codes'], 'comment': a.get('comment', ''), 'datetime': a['datetime'], 'lat': a.get('lat', ''),
            'lng': a.get('lng', ''), 'addr': a.get('addr', ''), 'photo': '', 'voice': ''}


def blank_info():
    return {'SEI': '', 'MEI': '', 'SEI_KANA': '', 'MEI_KANA': '', 'TEL': '', 'PREFECTURE_ID': 0, 'CITY': '',
            'SEX': 0, 'AGE': '', 'EMAIL': ''}


def write_file(rel, data):
    path = os.path.join(DATA, 'files', *rel.split('/'))
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'wb') as f:
        f.write(data)


# ---------------------------------------------------------------- accounts

def resolve(login, passmd5, fam=None):
    """The login (holder or `<id>-N`) if the password matches, else None."""
    acct, dash, n = str(login).partition('-')
    u = S['users'].get(acct)
    if not u:
        return None
    if not dash:
        num, pw = 0, u['password']
    elif n in u['family'] and u['family_password']:
        num, pw = int(n), u['family_password']
    else:
        return None
    if md5(pw) != str(passmd5).lower():
        return None
    if fam not in (None, '') and str(fam) != str(num):
        return None
    return {'user': u, 'fam': num, 'login': login}


def auth(p):
    who = resolve(p.get('kojinno') or p.get('kojin') or p.get('username') or '', p.get('userpass', ''),
                  p.get('familyno', p.get('family', '')))
    if not who:
        refuse()
    uid = p.get('userid') or p.get('usrid') or ''
    if uid and uid != who['user']['uuid']:
        refuse()
    return who


def member_name(u, num):
    return u['name'] if num == 0 else u['family'].get(str(num), {}).get('name', '')


def members(u):
    return [0] + sorted(int(k) for k in u['family'])


def message(report):
    m = S['messages'].get(str(report).strip())
    if not m:
        bad('メッセージがありません')
    return m


def newest_first():
    return sorted(S['messages'].values(), key=lambda m: (m['send'], m['id']), reverse=True)


def answer_of(report, u, num):
    return S['answers'].get('%s|%s|%s' % (report, u['id'], num))


def janpi_of(who):
    return S['janpi'].setdefault('%s|%s' % (who['user']['id'], who['fam']), {'info': blank_info(), 'history': []})


# ---------------------------------------------------------------- endpoints

def login(p, files):
    who = resolve(p.get('username', ''), p.get('userpass', ''))
    if not who:
        refuse('ユーザIDまたはパスワードが違います')
    tok = p.get('ndevtkn') or p.get('edevtkn')     # edevtkn alone: the device's token, unchanged
    if tok:
        S['tokens'][who['login']] = {'token': tok, 'previous': p.get('edevtkn', '') if p.get('ndevtkn') else '',
                                     'updated': now()}
        save()
    return {'rcode': 0, 'usrid': who['user']['uuid'], 'family': who['fam']}


def dashboard(seg):
    d = dict(zip(seg[0::2], seg[1::2]))
    who = resolve(d.get('kojin_no', ''), d.get('password', ''), d.get('family_no', ''))
    if not who:
        refuse()
    u, fam = who['user'], who['fam']
    out = {'rcode': 0, 'option': S['option'],
           'auth': {k: (u['auth'][k] if fam == 0 else False) for k in AUTH_KEYS}}
    cur = next((m for m in newest_first() if not m['ended']), None)
    if cur:
        out['message'] = {'REPORT_ID': str(cur['id']), 'MESSAGE_TITLE': cur['title'],
                          'SEND_DATETIME': cur['send'], 'ANSWER_REQUEST_FLG': cur['request']}
        # indexed by family number: the app takes entry <family_no> as its own answer
        out['message_answer'] = [{'NAME': member_name(u, n), 'ANSWER': '1' if answer_of(cur['id'], u, n) else '0'}
                                 for n in range(max(members(u) + [fam]) + 1)]
    hist = janpi_of(who)['history']
    if hist:
        out['janpi'] = {k: hist[0][k] for k in ('JANPI_ID', 'USE_TYPE', 'SAFETY', 'HOME', 'DAMAGE', 'SHELTER',
                                                 'COMMENT', 'INSERT_DATETIME')}
    return out


def answer_list(p, files):
    who = auth(p)
    try:
        start, count, state = max(int(p.get('startno', 1)), 1), int(p.get('getline', 20)), p.get('rcvstat', '0')
    except ValueError:
        bad('検索条件が正しくありません')
    title = p.get('srchtitle', '').strip().casefold()
    rows = [m for m in newest_first() if title in m['title'].casefold()
            and (state not in ('1', '2') or m['ended'] == (state == '2'))]
    return {'rcode': 0, 'anslist': [
        {'REPORT_ID': m['id'], 'MESSAGE_TITLE': m['title'], 'SEND_DATETIME': m['send'],
         'ENDFLG': '1' if m['ended'] else '0', 'ANSFLG': '1' if answer_of(m['id'], who['user'], who['fam']) else '0',
         'ANSWER_REQUEST_FLG': m['request']} for m in rows[start - 1:start - 1 + max(1, min(count, 100))]]}


def answer_reply(who, m, num):
    u = who['user']
    a = answer_of(m['id'], u, num) or {}
    facts = []
    for item, code in zip(m['items'], a.get('codes', [])):
        facts.append({'question': item['itemname'],
                      'answer': next((f['value'] for f in item['factor'] if f['code'] == code), code)})
    out = {'rcode': 0, 'ansinfo': {
        'uname': member_name(u, num), 'title': m['title'], 'mtext': m['text'], 'ansdt': a.get('datetime', ''),
        'tmpfile': m['tmpfile'], 'comment': a.get('comment', ''), 'ANSWER_REQUEST_FLG': m['request'],
        'ansfact': facts},
        'imginfo': a.get('photo', ''), 'sound': a.get('voice', ''), 'addr': a.get('addr', ''),
        'lat': a.get('lat', ''), 'lng': a.get('lng', '')}
    for n in members(u):
        if n != who['fam']:
            fa = answer_of(m['id'], u, n)
            out['family%d' % n] = {'FNAME': member_name(u, n), 'ANSWERDT': fa['datetime'] if fa else ''}
    return out


def answer_conf(p, files):
    who = auth(p)
    return answer_reply(who, message(p.get('reportid', '')), who['fam'])


def answer_fam_conf(p, files):
    who = auth(p)
    m = message(p.get('reportid', ''))
    t = str(p.get('targetf', ''))
    if not t.isdigit() or int(t) not in members(who['user']):
        bad('家族が登録されていません')
    return answer_reply(who, m, int(t))


def ans_info(p, files):
    auth(p)
    m = message(p.get('reportid', ''))
    if m['ended'] or m['request'] != '1':
        bad('このメッセージには回答できません')
    return {'rcode': 0, 'ansinfo': {'title': m['title'], 'mtext': m['text'], 'tmpfile': m['tmpfile'],
                                    'commflg': m['commflg'], 'external_link': m['external_link'],
                                    'items': m['items']}}


def answer_all(p, files):
    who = auth(p)
    u, fam = who['user'], who['fam']
    m = message(p.get('reportid', ''))
    if m['ended'] or m['request'] != '1':
        bad('このメッセージには回答できません')
    codes = [str(c) for c in p.get('ansinfo') or []]
    if len(codes) != len(m['items']) or any(c not in [f['code'] for f in it['factor']]
                                            for it, c in zip(m['items'], codes)):
        bad('回答内容が正しくありません')
    comment = str(p.get('comment', '')) if m['commflg'] else ''
    lat, lng = str(p.get('lat', '')), str(p.get('lng', ''))
    if len(comment) > 1000:
        bad('コメントが長すぎます')
    try:
        if lat or lng:
            if not (-90 <= float(lat) <= 90 and -180 <= float(lng) <= 180):
                raise ValueError
    except ValueError:
        bad('位置情報が正しくありません')
    a = {'codes': codes, 'comment': comment, 'datetime': now(), 'lat': lat, 'lng': lng,
         'addr': str(p.get('addr', '')) if lat else '', 'photo': '', 'voice': ''}
    for part, key, default in (('uptmpfileg', 'photo', 'Photo.jpg'), ('uptmpfilev', 'voice', 'Voice.m4a')):
        if part in files and files[part][1]:
            name = re.sub(r'[^A-Za-z0-9._-]', '_', os.path.basename(files[part][0])).lstrip('.') or default
            a[key] = 'ans/%d/%s/%d/%s' % (m['id'], u['id'], fam, name)
            write_file(a[key], files[part][1])
    S['answers']['%s|%s|%s' % (m['id'], u['id'], fam)] = a
    save()
    return {'rcode': 0, 'message': '回答を登録しました'}


def autologin_key(p, files):
    who = auth(p)
    key = secrets.token_hex(16)
    S['keys'][key] = {'login': who['login'], 'issued': now()}
    save()
    return {'rcode': 0, 'autologin_key': key}


def contact(who):
    u, fam = who['user'], who['fam']
    prefs = {'address%d' % (i + 1): {'prefid': v} for i, v in enumerate(u['prefs']) if v}
    fmly = {'family' + k: {'NAME': f['name'], 'PREFECTURE_ID': f['pref'], 'MAILST': f['mails']}
            for k, f in sorted(u['family'].items())}
    return {'rcode': 0, 'optmail': S['optmail'], 'optfami': S['optfami'], 'usrinfo': {
        'KOJIN_NO': who['login'], 'NAME': member_name(u, fam),
        'HURIGANA': u['kana'] if fam == 0 else u['family'][str(fam)].get('kana', ''),
        'BELONG': u['belong'] if fam == 0 else '', 'POSITION': u['position'] if fam == 0 else '',
        'ENT_PREF': prefs or [], 'ENT_MAIL': u['mails'], 'FMLY_INFO': fmly or [],   # empty ones go as []
        'FAMILY_PASSWORD': u['family_password'], 'FAMILY_COMMENT': u['family_comment']}}


def user_info(p, files):
    return contact(auth(p))


def pref_ok(v):
    return re.fullmatch(r'[0-9]+', str(v)) is not None and int(v) <= PREF_MAX


def user_info_edit(p, files):
    who = auth(p)
    u, err = who['user'], {}
    pw, pwc = p.get('chgpass', ''), p.get('chgpasscnf', '')
    if pw or pwc:
        if who['fam'] != 0:
            err['chgpass'] = '家族はログインパスワードを変更できません'
        elif not PASS_RE.fullmatch(pw):
            err['chgpass'] = 'パスワードは半角英数記号4〜32文字で入力してください'
        elif pw != pwc:
            err['chgpasscnf'] = '確認用パスワードが一致しません'
    prefs = list(u['prefs'])
    for i in range(3):
        v = p.get('upaddr%d' % (i + 1), prefs[i])
        if pref_ok(v):
            prefs[i] = int(v)
        else:
            err['upaddr%d' % (i + 1)] = '配信先%dの都道府県が正しくありません' % (i + 1)
    mails = list(u['mails'])
    for i in range(6):
        k = 'ucaddr%d' % (i + 1)
        mails[i] = p.get(k, mails[i]).strip()
        if i == 0 and S['optmail'] == 1 and mails[0] != u['mails'][0]:
            err[k] = '連絡先1は変更できません'
        elif i == 0 and not mails[0]:
            err[k] = '連絡先1を入力してください'
        elif mails[i] and not MAIL_RE.fullmatch(mails[i]):
            err[k] = '連絡先%dのメールアドレスが正しくありません' % (i + 1)
    fpass, fcomment, family = u['family_password'], u['family_comment'], u['family']
    if S['optfami'] == 1:
        fpass, fcomment, family = p.get('fami_pass', fpass), p.get('fami_comment', fcomment), {}
        for n in range(1, 7):
            f, old = 'f%d' % n, u['family'].get(str(n), {'name': '', 'kana': '', 'pref': 0, 'mails': [''] * 3})
            name = p.get(f + 'name', old['name']).strip()
            pref = p.get(f + 'paddr', old['pref'])
            fm = [p.get('%scaddr%d' % (f, j + 1), old['mails'][j]).strip() for j in range(3)]
            if not pref_ok(pref):
                err[f + 'paddr'] = '家族%dの連絡先の都道府県が正しくありません' % n
                pref = 0
            for j in range(3):
                if fm[j] and not MAIL_RE.fullmatch(fm[j]):
                    err['%scaddr%d' % (f, j + 1)] = '家族%dの連絡先%dのメールアドレスが正しくありません' % (n, j + 1)
            if len(name) > 40:
                err[f + 'name'] = '家族%dの氏名は40文字以内で入力してください' % n
            elif not name and who['fam'] == n:
                err[f + 'name'] = 'ログイン中の家族は削除できません'
            elif not name and (int(pref) or any(fm)):
                err[f + 'name'] = '家族%dの氏名を入力してください' % n
            if name:
                family[str(n)] = {'name': name, 'kana': old.get('kana', ''), 'pref': int(pref), 'mails': fm}
        if family and not fpass:
            err['fami_pass'] = '家族用パスワードを入力してください'
        elif fpass and not PASS_RE.fullmatch(fpass):
            err['fami_pass'] = '家族用パスワードは半角英数記号4〜32文字で入力してください'
        if len(fcomment) > 200:
            err['fami_comment'] = '家族へのコメントは200文字以内で入力してください'
    if err:
        return {'rcode': 1, 'errinfo': err}
    if pw:
        u['password'] = pw
    u.update(prefs=prefs, mails=mails, family_password=fpass, family_comment=fcomment, family=family)
    save()
    return dict(contact(who), updmsg='登録情報を更新しました')


def test_mail(p, files):
    who = auth(p)
    to = p.get('tgmailadr', '').strip()
    if not MAIL_RE.fullmatch(to):
        bad('メールアドレスが正しくありません')
    with open(os.path.join(DATA, 'outbox.jsonl'), 'a', encoding='utf-8') as f:
        f.write(json.dumps({'to': to, 'from': 'noreply@localhost', 'subject': 'テストメール', 'date': now(),
                            'login': who['login'], 'body': 'このメールは安否確認のテストメールです。'},
                           ensure_ascii=False) + '\n')
    return {'rcode': 0}


def check_info(p):
    """(field, message) of the first wrong personal detail, or the cleaned details."""
    d = {k: str(p.get(k, '')).strip() for k in INFO_KEYS}
    if not d['SEI']:
        return 'SEI', '姓を入力してください'
    for k in ('SEI', 'MEI', 'SEI_KANA', 'MEI_KANA'):
        if len(d[k]) > 20:
            return k, '氏名は20文字以内で入力してください'
    if d['TEL'] and not re.fullmatch(r'[0-9+-]{6,20}', d['TEL']):
        return 'TEL', '電話番号が正しくありません'
    if not pref_ok(d['PREFECTURE_ID']) or int(d['PREFECTURE_ID']) == 0:
        return 'PREFECTURE_ID', '都道府県を選択してください'
    if not d['CITY']:
        return 'CITY', '市区町村を入力してください'
    if d['SEX'] not in ('0', '1', '2'):
        return 'SEX', '性別が正しくありません'
    if d['AGE'] and not (re.fullmatch(r'[0-9]{1,3}', d['AGE']) and int(d['AGE']) <= 150):
        return 'AGE', '年齢が正しくありません'
    if d['EMAIL'] and not MAIL_RE.fullmatch(d['EMAIL']):
        return 'EMAIL', 'メールアドレスが正しくありません'
    return dict(d, PREFECTURE_ID=int(d['PREFECTURE_ID']), SEX=int(d['SEX']))


def janpi_info(p, files):
    j = janpi_of(auth(p))
    return {'rcode': 0, 'data': j['info'], 'history': [
        {k: h[k] for k in ('JANPI_ID', 'SAFETY', 'HOME', 'DAMAGE', 'SHELTER', 'COMMENT', 'INSERT_DATETIME')}
        for h in j['history']]}


def janpi_info_reg(p, files):
    j = janpi_of(auth(p))
    info = check_info(p)
    if isinstance(info, tuple):
        return {'rcode': 1, 'field': info[0], 'message': info[1]}
    j['info'] = info
    save()
    return {'rcode': 0, 'message': '災害伝言の登録情報を更新しました'}


def janpi_reg(p, files):
    j = janpi_of(auth(p))
    flags = {k: str(p.get(k, '0')) for k in ('SAFETY', 'HOME', 'DAMAGE', 'SHELTER')}
    use = str(p.get('USE_TYPE', ''))
    m = S['messages'].get(str(p.get('REPORT_ID', '')))
    if any(v not in ('0', '1') for v in flags.values()) or '1' not in flags.values():
        return {'rcode': 1, 'field': '', 'message': '状況を選択してください'}
    if use not in ('1', '2', '3') or not m or int(use) & ~m['external_link']:
        return {'rcode': 1, 'field': '', 'message': '登録先が正しくありません'}
    if len(p.get('COMMENT', '')) > 200:
        return {'rcode': 1, 'field': 'COMMENT', 'message': 'コメントは200文字以内で入力してください'}
    if int(use) & 2:
        info = check_info(p)
        if isinstance(info, tuple):
            return {'rcode': 1, 'field': info[0], 'message': info[1]}
        j['info'] = info
    entry = dict({k: int(v) for k, v in flags.items()}, JANPI_ID=str(S['next_janpi']), REPORT_ID=m['id'],
                 USE_TYPE=int(use), COMMENT=p.get('COMMENT', ''), INSERT_DATETIME=now())
    S['next_janpi'] += 1
    j['history'].insert(0, entry)
    save()
    return {'rcode': 0, 'message': '災害伝言を登録しました'}


def janpi_del(p, files):
    j = janpi_of(auth(p))
    jid = str(p.get('JANPI_ID', ''))
    if not any(h['JANPI_ID'] == jid for h in j['history']):
        bad('履歴がありません')
    j['history'] = [h for h in j['history'] if h['JANPI_ID'] != jid]
    save()
    return {'rcode': 0, 'message': '履歴を削除しました'}


def download(p, files):
    who = auth(p)
    parts = str(p.get('filepath', '')).strip('/').split('/')
    ok = all(x not in ('', '.', '..') for x in parts) and (
        (len(parts) == 3 and parts[0] == 'msg') or
        (len(parts) == 5 and parts[0] == 'ans' and parts[2] == who['user']['id']))
    path = os.path.join(DATA, 'files', *parts)
    if not ok or not os.path.isfile(path):
        bad('ファイルがありません')
    with open(path, 'rb') as f:
        return ('file', parts[-1], f.read())


ROUTES = {'/apl/loginchk.php': login, '/apl/answerlists.php': answer_list, '/apl/answer_conf.php': answer_conf,
          '/apl/answer_fam_conf.php': answer_fam_conf, '/apl/getansinfo.php': ans_info,
          '/apl/answer_all.php': answer_all, '/apl/autologinkey_issue.php': autologin_key,
          '/apl/userinfos.php': user_info, '/apl/userinfoedit.php': user_info_edit,
          '/apl/usertestmailsend.php': test_mail, '/apl/janpi_info.php': janpi_info,
          '/apl/janpi_infoReg.php': janpi_info_reg, '/apl/janpiReg.php': janpi_reg, '/apl/janpiDel.php': janpi_del,
          '/apl/filedsps.php': download}


# ---------------------------------------------------------------- HTTP

def parse_body(body, ctype):
    """Request parameters (one value a key) and uploaded files {part: (filename, bytes)}."""
    if ctype.startswith('application/json'):
        return json.loads(body.decode('utf-8') or '{}'), {}
    if ctype.startswith('multipart/form-data'):
        b = b'--' + re.search(r'boundary="?([^";]+)"?', ctype).group(1).encode()
        fields, files = {}, {}
        for part in body.split(b)[1:]:
            if part.startswith(b'--'):
                break
            head, _, data = part[2:].partition(b'\r\n\r\n')
            data = data[:-2] if data.endswith(b'\r\n') else data
            h = head.decode('utf-8', 'replace')
            name, fn = re.search(r'\bname="([^"]*)"', h).group(1), re.search(r'filename="([^"]*)"', h)
            if fn:
                files[name] = (fn.group(1), data)
            else:
                fields[name] = data.decode('utf-8')
        return json.loads(fields.get('jsonvalue', '{}')), files
    return {k: v[-1] for k, v in urllib.parse.parse_qs(body.decode('utf-8'), keep_blank_values=True).items()}, {}


class Handler(BaseHTTPRequestHandler):
    server_version = 'SafetyStub/1'

    def log_message(self, fmt, *args):
        sys.stderr.write('%s\n' % (fmt % args))

    def send(self, code, body, ctype='application/json', headers=()):
        self.send_response(code)
        self.send_header('Content-Type', ctype)   # exactly application/json: DownLoadFileAPI compares it
        self.send_header('Content-Length', str(len(body)))
        for k, v in headers:
            self.send_header(k, v)
        self.end_headers()
        self.wfile.write(body)

    def send_json(self, obj, code=200):
        self.send(code, json.dumps(obj, ensure_ascii=False).encode('utf-8'))

    def run(self, fn, *args):
        try:
            with LOCK:
                out = fn(*args)
        except Fail as e:
            out = e.reply
        except Exception:
            traceback.print_exc()
            return self.send_json({'rcode': -99, 'message': 'server error'}, 500)
        if isinstance(out, tuple):
            ctype = mimetypes.guess_type(out[1])[0] or 'application/octet-stream'
            ctype = {'application/json': 'application/octet-stream'}.get(ctype, ctype)
            if out[1].lower().endswith('.m4a'):
                ctype = 'audio/mp4'
            return self.send(200, out[2], ctype, [('Content-Disposition', 'attachment; filename="%s"' % out[1])])
        self.send_json(out)

    def do_POST(self):
        path = urllib.parse.urlsplit(self.path).path
        body = self.rfile.read(int(self.headers.get('Content-Length') or 0))
        if path not in ROUTES:
            return self.send_json({'rcode': -1, 'message': 'not found'}, 404)
        try:
            p, files = parse_body(body, self.headers.get('Content-Type', ''))
            assert isinstance(p, dict)
        except Exception:
            return self.send_json({'rcode': 1, 'message': 'bad request'})
        self.run(ROUTES[path], p, files)

    def do_GET(self):
        seg = [urllib.parse.unquote(s) for s in urllib.parse.urlsplit(self.path).path.split('/') if s]
        if seg[:2] == ['apl_api', 'getDashboard']:
            return self.run(dashboard, seg[2:])
        if len(seg) == 4 and seg[0] in PAGES and seg[1:3] == ['index', 'para']:
            with LOCK:
                k = S['keys'].pop(seg[3], None)
                save()
            if k:
                html = '<html><body><p>%s: %s</p></body></html>' % (seg[0], k['login'])
                return self.send(200, html.encode('utf-8'), 'text/html; charset=utf-8')
            return self.send(403, b'<html><body><p>invalid key</p></body></html>', 'text/html; charset=utf-8')
        self.send_json({'rcode': -1, 'message': 'not found'}, 404)


def main():
    global DATA
    ap = argparse.ArgumentParser(description='Stand-in safety-confirmation server for local runs and tests.')
    ap.add_argument('port', type=int)
    ap.add_argument('--seed', default=os.path.join(os.path.dirname(os.path.abspath(__file__)), 'seed.json'))
    ap.add_argument('--data', default=None, help='directory for files, outbox and state (default: a temp dir)')
    a = ap.parse_args()
    DATA = a.data or tempfile.mkdtemp(prefix='safety-stub-')
    os.makedirs(DATA, exist_ok=True)
    load(a.seed)
    save()
    srv = ThreadingHTTPServer(('127.0.0.1', a.port), Handler)
    srv.daemon_threads = True
    print('listening on http://127.0.0.1:%d' % srv.server_address[1], flush=True)
    sys.stderr.write('data directory: %s\n' % DATA)
    try:
        srv.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == '__main__':
    main()
