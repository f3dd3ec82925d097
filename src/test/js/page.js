// Loads the TTC page scripts (src/main/assets/ttc) as the app's WebView does: one global scope, a canvas and an
// "Android" interface that records every call the page makes.
//   require('./page').loadPage(['ttc.js']) gives {android, canvas, scroller, call(method, params), answers(name)}.
//   node src/test/js/page.js ttc.js,ttc_chart.js < call   runs the JavaScript a "javascript:" URL of the app holds
//   (e.g. TTCModule.get_ovulations([20240101], {...}, {...})) and prints the calls made to Android as JSON.
const fs = require('node:fs');
const path = require('node:path');
const vm = require('node:vm');

const TTC_DIR = path.join(__dirname, '..', '..', 'main', 'assets', 'ttc');
const INTERFACE = ['set_ovulations', 'set_chart_images_count', 'set_chart_image', 'chart_loaded',
    'left_end_of_chart_reached', 'right_end_of_chart_reached'];

// a canvas whose 2d context records the drawing calls; its image is one white pixel
function fakeCanvas(width, height) {
    const calls = [];
    const values = {};
    const ctx = new Proxy({}, {
        get(target, name) {
            if (name in values) return values[name];
            return (...args) => { calls.push([name, ...args]); };
        },
        set(target, name, value) { values[name] = value; return true; },
    });
    return {
        width, height, style: {}, calls,
        getContext() { return ctx; },
        toDataURL(type) { return 'data:' + type + ';base64,iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAAC0lEQVR4nGP4DwQACfsD/fteaysAAAAASUVORK5CYII='; },
    };
}

function loadPage(scripts) {
    const android = { calls: [] };
    for (const name of INTERFACE) {
        android[name] = (...args) => android.calls.push([name, ...args]);
    }
    const canvas = fakeCanvas(1, 1);
    const scroller = { clientWidth: 360, clientHeight: 400, scrollLeft: 0, get scrollWidth() { return canvas.width; } };
    const document = {
        getElementById: (id) => (id === 'chart' ? canvas : id === 'scroller' ? scroller : null),
        createElement: () => fakeCanvas(1, 1),
    };
    const context = vm.createContext({ Android: android, document, setTimeout: (f) => f(), console });
    context.window = context;
    context.innerWidth = 360;
    context.innerHeight = 400;
    for (const script of scripts) {
        vm.runInContext(fs.readFileSync(path.join(TTC_DIR, script), 'utf8'), context, { filename: script });
    }
    return {
        android, canvas, scroller,
        run(code) { vm.runInContext(code, context); },
        // the JavaScript TTCWebView / ChartWebView.runJavascriptFunction load: the arguments joined by commas
        call(method, params) { this.run(method + '(' + params.join(',') + ')'); },
        answers(name) { return android.calls.filter((c) => c[0] === name); },
    };
}

module.exports = { loadPage };

if (require.main === module && process.argv.length > 2) {
    const page = loadPage(process.argv[2].split(','));
    page.run(fs.readFileSync(0, 'utf8'));
    process.stdout.write(JSON.stringify(page.android.calls));
}
