// Runs the narrator script that MainActivity evaluated on a Coursera page (written to
// target/narrator.js by the Robolectric test) in a jsdom page.
const test = require('node:test');
const assert = require('node:assert');
const fs = require('node:fs');
const { JSDOM } = require('jsdom');

const settle = () => new Promise(resolve => setTimeout(resolve, 400));

test('narrator translates, shows and speaks new subtitle lines, and its button turns it off', async () => {
    const dom = new JSDOM('<body><div class="rc-SubtitleText"></div></body>', {
        url: 'https://www.coursera.org/learn/x', runScripts: 'outside-only'
    });
    const { window } = dom;
    const calls = [];
    const sent = [];
    window.A3BNative = {
        speak: (text, lang) => calls.push(['speak', text, lang]),
        stop: () => calls.push(['stop']),
        log: () => {}
    };
    window.fetch = async (url, options) => {
        sent.push({ url, options });
        if (url.endsWith('/api/translate')) {
            const { text, targetLang } = JSON.parse(options.body);
            return { ok: true, json: async () => ({ translation: `${targetLang}-api: ${text}` }) };
        }
        const query = new URL(url).searchParams;
        return { ok: true, json: async () => [[[`${query.get('tl')}-public: ${query.get('q')}`, query.get('q')]]] };
    };
    window.localStorage.setItem('a3b_settings', JSON.stringify({ enabled: true, targetLang: 'fr' }));
    window.localStorage.setItem('a3b_token', 'secret');
    window.eval(fs.readFileSync('target/narrator.js', 'utf8'));
    const subtitle = window.document.querySelector('.rc-SubtitleText');
    const overlay = () => window.document.getElementById('a3b-android-overlay');

    subtitle.textContent = 'Hello world';
    await settle();
    assert.strictEqual(sent[0].url, 'https://api.narrator-app.example/api/translate');
    assert.strictEqual(sent[0].options.headers.Authorization, 'Bearer secret');
    assert.strictEqual(overlay().textContent, 'Hello worldfr-api: Hello world');
    assert.deepStrictEqual(calls, [['speak', 'fr-api: Hello world', 'fr']]);

    window.localStorage.removeItem('a3b_token');
    subtitle.textContent = 'Second line';
    await settle();
    assert.match(sent[1].url, /^https:\/\/translate\.googleapis\.com\/.*&tl=fr&.*q=Second%20line$/);
    assert.strictEqual(overlay().textContent, 'Second linefr-public: Second line');
    assert.deepStrictEqual(calls[1], ['speak', 'fr-public: Second line', 'fr']);

    subtitle.textContent = 'Hi';
    await settle();
    subtitle.textContent = 'Second line';
    await settle();
    assert.strictEqual(calls.length, 2);

    window.document.getElementById('a3b-android-btn').click();
    assert.deepStrictEqual(calls[2], ['stop']);
    assert.strictEqual(overlay(), null);
    assert.strictEqual(JSON.parse(window.localStorage.getItem('a3b_settings')).enabled, false);
    subtitle.textContent = 'Third line';
    await settle();
    assert.strictEqual(calls.length, 3);
    window.close();
});
