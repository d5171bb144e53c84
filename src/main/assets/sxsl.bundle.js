/*
 * sxsl.bundle.js: the procedure logic run by sxsl.SXSLProcedure (Java) in its script runtime.
 * It defines the global `sxsl` with the constructor `sxsl.Procedure`.
 *
 * Procedure document (JSON, fetched and parsed by the Java side, then given to fromObject):
 *
 *   {
 *     "title": "Filter Change",             required, a non-empty string
 *     "thumbnail": "thumbnail.png",          optional, URL of the cover image
 *     "steps": [                             required, the steps in order (may be empty)
 *       {
 *         "id": "step-1",                    optional, a string; default "step-<n>", n from 1
 *         "description": "Open the cover.",  optional, plain text; default ""
 *         "media": [                         optional, default []
 *           { "type": "image", "url": "step-1.png", "thumbnail": "step-1-small.png" },
 *           { "type": "video", "url": "step-1.mp4" }
 *         ]
 *       }
 *     ]
 *   }
 *
 * URLs are absolute or relative to the procedure document (the Java side resolves them). Media
 * "type" is "image" or "video" and "url" is required; "thumbnail" (optional) is a smaller image
 * shown while the full one loads. Other media types are passed on and left to the Java side,
 * which skips them. Members not listed here are kept but not used.
 *
 * sxsl.Procedure:
 *   fromObject(document)  checks and takes the document; throws a TypeError if it is malformed
 *   getTitle()            Promise of the title
 *   getThumbnail()        the cover image URL, "" if none
 *   convertToOffline()    { procedure: <JSON text of the offline copy>,
 *                           resourceMap: { <local file name>: <URL as written in the document> } }
 *                         The offline copy refers to the cover image and each media file by its
 *                         local file name (to sit beside the offline procedure document) and has
 *                         no media thumbnails. Only http(s) and relative URLs are taken offline.
 *   start(connection)     Promise, resolved when the procedure is ready to hand out steps. The
 *                         connection (get(url, accept) and lookup(urn), each a Promise of a string)
 *                         is not needed: the document holds everything
 *   getNextStep()         Promise of the next step, or of undefined after the last one; rejected
 *                         before start
 * A step:
 *   getId()               its id
 *   getDescription()      Promise of its description
 *   getMedia()            array of { type, url, thumbnail }
 */
var sxsl = (function () {
    'use strict';

    function isObject(value) {
        return value !== null && typeof value === 'object' && !Array.isArray(value);
    }

    function checkOptionalString(value, what) {
        if (value !== undefined && typeof value !== 'string') {
            throw new TypeError(what + ' must be a string');
        }
    }

    function checkStep(step, index) {
        var what = 'steps[' + index + ']';
        if (!isObject(step)) {
            throw new TypeError(what + ' must be an object');
        }
        checkOptionalString(step.id, what + '.id');
        checkOptionalString(step.description, what + '.description');
        if (step.media !== undefined) {
            if (!Array.isArray(step.media)) {
                throw new TypeError(what + '.media must be an array');
            }
            step.media.forEach(function (media, mediaIndex) {
                var mediaWhat = what + '.media[' + mediaIndex + ']';
                if (!isObject(media)) {
                    throw new TypeError(mediaWhat + ' must be an object');
                }
                checkOptionalString(media.type, mediaWhat + '.type');
                if (typeof media.url !== 'string' || media.url === '') {
                    throw new TypeError(mediaWhat + '.url must be a non-empty string');
                }
                checkOptionalString(media.thumbnail, mediaWhat + '.thumbnail');
            });
        }
    }

    function checkDocument(document) {
        if (!isObject(document)) {
            throw new TypeError('The procedure document must be an object');
        }
        if (typeof document.title !== 'string' || document.title === '') {
            throw new TypeError('title must be a non-empty string');
        }
        checkOptionalString(document.thumbnail, 'thumbnail');
        if (!Array.isArray(document.steps)) {
            throw new TypeError('steps must be an array');
        }
        document.steps.forEach(checkStep);
    }

    // 32-bit FNV-1a of the string, as 8 hex digits.
    function hash(text) {
        var h = 0x811c9dc5;
        for (var i = 0; i < text.length; i++) {
            h ^= text.charCodeAt(i);
            h = Math.imul(h, 0x01000193) >>> 0;
        }
        return ('0000000' + h.toString(16)).slice(-8);
    }

    function isDownloadable(url) {
        var scheme = /^([a-zA-Z][a-zA-Z0-9+.-]*):/.exec(url);
        return !scheme || /^https?$/i.test(scheme[1]);
    }

    // "asset-<hash of the URL>.<extension of the URL's last path segment>", e.g.
    // "images/step-1.png?v=2" gives "asset-<8 hex digits>.png".
    function localFileName(url) {
        var path = url.split(/[?#]/)[0];
        var segment = path.substring(path.lastIndexOf('/') + 1);
        var dot = segment.lastIndexOf('.');
        var extension = dot > 0 ? segment.substring(dot + 1).replace(/[^a-zA-Z0-9]/g, '').substring(0, 8) : '';
        return 'asset-' + hash(url) + (extension ? '.' + extension : '');
    }

    function Step(data, index) {
        this._id = data.id !== undefined ? data.id : 'step-' + (index + 1);
        this._description = data.description !== undefined ? data.description : '';
        this._media = data.media !== undefined ? data.media : [];
    }

    Step.prototype.getId = function () {
        return this._id;
    };

    Step.prototype.getDescription = function () {
        return Promise.resolve(this._description);
    };

    Step.prototype.getMedia = function () {
        return this._media.map(function (media) {
            return { type: media.type, url: media.url, thumbnail: media.thumbnail };
        });
    };

    function Procedure() {
        this._document = null;
        this._started = false;
        this._nextStepIndex = 0;
    }

    Procedure.prototype._getDocument = function () {
        if (this._document === null) {
            throw new Error('No procedure document: fromObject was not called');
        }
        return this._document;
    };

    Procedure.prototype.fromObject = function (document) {
        checkDocument(document);
        this._document = document;
        this._started = false;
        this._nextStepIndex = 0;
        return this;
    };

    Procedure.prototype.getTitle = function () {
        var self = this;
        return new Promise(function (resolve) {
            resolve(self._getDocument().title);
        });
    };

    Procedure.prototype.getThumbnail = function () {
        return this._getDocument().thumbnail || '';
    };

    Procedure.prototype.convertToOffline = function () {
        var offline = JSON.parse(JSON.stringify(this._getDocument()));
        var resourceMap = {};
        var localNames = {};

        function takeOffline(url) {
            if (!isDownloadable(url)) {
                return url;
            }
            if (!Object.prototype.hasOwnProperty.call(localNames, url)) {
                var name = localFileName(url);
                // Two URLs with the same hash get distinct names.
                for (var n = 2; Object.prototype.hasOwnProperty.call(resourceMap, name); n++) {
                    name = localFileName(url).replace(/^(asset-[0-9a-f]{8})/, '$1-' + n);
                }
                localNames[url] = name;
                resourceMap[name] = url;
            }
            return localNames[url];
        }

        if (offline.thumbnail) {
            offline.thumbnail = takeOffline(offline.thumbnail);
        }
        offline.steps.forEach(function (step) {
            (step.media || []).forEach(function (media) {
                media.url = takeOffline(media.url);
                delete media.thumbnail;
            });
        });
        return { procedure: JSON.stringify(offline), resourceMap: resourceMap };
    };

    Procedure.prototype.start = function (connection) {
        var self = this;
        return new Promise(function (resolve) {
            self._getDocument();
            self._started = true;
            self._nextStepIndex = 0;
            resolve();
        });
    };

    Procedure.prototype.getNextStep = function () {
        var self = this;
        return new Promise(function (resolve) {
            if (!self._started) {
                throw new Error('The procedure was not started');
            }
            var steps = self._getDocument().steps;
            if (self._nextStepIndex >= steps.length) {
                resolve(undefined);
                return;
            }
            var index = self._nextStepIndex++;
            resolve(new Step(steps[index], index));
        });
    };

    return { Procedure: Procedure, Step: Step };
})();
