/*
 * Generic code engine, run by genericcode.CodeGenerator: execute(code) maps the text of a generic
 * (non-deep-link) code to the ThingMark id it names, which the app then resolves through IRS.
 * A generic code is "urn:vuforia:vumark:<domain>:<instance>" or "<domain>:<instance>" in digits;
 * any other text gives undefined.
 */
function execute(code) {
    var match = /^(?:urn:vuforia:vumark:)?(\d+:\d+)$/.exec(String(code).trim());
    return match ? match[1] : undefined;
}
