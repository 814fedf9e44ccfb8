var FTEngine = { version: '0.0' };
