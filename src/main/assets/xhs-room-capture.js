// Document-start script for Xiaohongshu live rooms. It reports this document and, every second and
// on each pulse from the app, the page state with the comments that appeared in the page's comment
// list since it was first found (xhs_page) to WorkbenchRoomFeed.
(function () {
  var feed = window.WorkbenchRoomFeed;
  if (!feed) return;
  // The app accepts ids of 8 to 100 characters from [a-z0-9-] and checks this global.
  var id = Date.now().toString(36) + '-' + Math.random().toString(36).slice(2, 10);
  window.__workbenchRoomDocument = id;

  function post(event) {
    event.platform = 'xiaohongshu';
    event.document = id;
    event.page = location.href;
    try { feed.postMessage(JSON.stringify(event)); } catch (ignored) {}
  }

  // The comment list: a scrolling element whose class names comments, chat or messages.
  function list() {
    var found = document.querySelectorAll(
        '[class*="comment" i],[class*="chat" i],[class*="message" i]');
    for (var i = 0; i < found.length; i++) {
      var box = found[i], overflow = getComputedStyle(box).overflowY;
      if (box.children.length && (overflow === 'auto' || overflow === 'scroll')) return box;
    }
    return null;
  }

  function part(row, pattern) {
    var found = row.querySelector('[class*="' + pattern + '" i]');
    return found ? found.innerText.trim() : '';
  }

  // Row elements keep their id while they stay in the list; rows present when the list is first
  // found are history and never sent.
  var ids = new WeakMap(), history = new WeakSet(), sequence = 0, box = null;
  function scan() {
    var rows = [], state = 'waiting', found = list();
    if (found !== box) {
      box = found;
      for (var i = 0; box && i < box.children.length; i++) history.add(box.children[i]);
    }
    if (/^\/(website-login|login)(\/|$)/.test(location.pathname)
        || document.querySelector('[class*="captcha" i],[class*="login-container" i]')) {
      state = 'verification';
    } else if (/直播已结束/.test(document.body ? document.body.innerText : '')) {
      state = 'ended';
    } else if (box) {
      state = box.scrollHeight - box.scrollTop - box.clientHeight > 40 ? 'history' : 'live';
      for (var j = 0; j < box.children.length; j++) {
        var row = box.children[j];
        if (history.has(row)) continue;
        var name = part(row, 'name'), text = part(row, 'content') || part(row, 'text');
        if (!text) text = row.innerText.replace(name, '').replace(/^[\s:：]+/, '');
        if (!text.trim()) continue;
        if (!ids.has(row)) ids.set(row, id + ':' + (++sequence));
        var item = {id: ids.get(row), text: text};
        if (name) item.name = name;
        rows.push(item);
      }
    }
    post({kind: 'xhs_page', state: state, rows: rows.slice(-100), title: document.title});
  }

  window.__workbenchRoomPulse = function () {
    post({kind: 'document'});
    scan();
  };
  post({kind: 'document'});
  setInterval(scan, 1000);
})();
