// Document-start script for Douyin, Bilibili and Kuaishou live rooms. It reports this document and
// the page's message sockets (open, binary frames as base64, close) to WorkbenchRoomFeed, and on
// each pulse from the app: the document again, title, verification and (Douyin) the end hint.
(function () {
  var feed = window.WorkbenchRoomFeed;
  if (!feed) return;
  var host = location.hostname;
  var platform = host === 'live.bilibili.com' ? 'bilibili'
      : host === 'live.kuaishou.com' ? 'kuaishou' : 'douyin';
  // The app accepts ids of 8 to 100 characters from [a-z0-9-] and checks this global.
  var id = Date.now().toString(36) + '-' + Math.random().toString(36).slice(2, 10);
  window.__workbenchRoomDocument = id;

  function post(event) {
    event.platform = platform;
    event.document = id;
    event.page = location.href;
    try { feed.postMessage(JSON.stringify(event)); } catch (ignored) {}
  }

  function frame(stream, buffer) {
    var bytes = new Uint8Array(buffer), text = '';
    for (var i = 0; i < bytes.length; i += 32768) {
      text += String.fromCharCode.apply(null, bytes.subarray(i, i + 32768));
    }
    post({kind: 'frame', stream: stream, live: true, data: btoa(text)});
  }

  // Every socket the page opens gets the next stream number.
  var Native = window.WebSocket, streams = 0;
  if (Native) {
    window.WebSocket = class WebSocket extends Native {
      constructor(url, protocols) {
        super(url, protocols);
        var stream = ++streams;
        post({kind: 'open', stream: stream});
        this.addEventListener('message', function (event) {
          var data = event.data;
          if (data instanceof ArrayBuffer) frame(stream, data);
          else if (data instanceof Blob) data.arrayBuffer().then(function (buffer) { frame(stream, buffer); });
        });
        this.addEventListener('close', function () { post({kind: 'close', stream: stream}); });
      }
    };
  }

  var title = '', verifying = false;
  window.__workbenchRoomPulse = function () {
    post({kind: 'document'});
    if (document.title && document.title !== title) {
      title = document.title;
      post({kind: 'title', title: title});
    }
    var captcha = !!document.querySelector(
        '[id*="captcha" i],[class*="captcha" i],iframe[src*="captcha" i]');
    // Sent only on a change: the app reads a cleared verification as a fresh start.
    if (captcha !== verifying) {
      verifying = captcha;
      post({kind: 'verification', active: captcha});
    }
    if (platform === 'douyin') {
      post({kind: 'end_hint', active: /直播已结束/.test(document.body ? document.body.innerText : '')});
    }
  };
  post({kind: 'document'});
})();
