// Stand-in for the app's hosted backend, run on this machine: the real parse-server at
// http://127.0.0.1:1337/parse, on a local PostgreSQL, with uploaded files kept under ./files.
// The application id and client key are the ones in src/main/res/values/strings.xml.
const { ParseServer } = require('parse-server');
const FSFilesAdapter = require('@parse/fs-files-adapter');

const number = { type: 'Number' };
const text = { type: 'String' };

ParseServer.startApp({
  appId: 'diademaldade',
  clientKey: 'diademaldade-client',
  masterKey: 'diademaldade-master',
  databaseURI: 'postgres://postgres@127.0.0.1:5433/diademaldade',
  filesAdapter: new FSFilesAdapter(),
  host: '127.0.0.1',
  port: 1337,
  mountPath: '/parse',
  serverURL: 'http://127.0.0.1:1337/parse',
  // The app's one class: clients list the rows and raise their likes; rows are added with the
  // master key (see the README).
  schema: {
    definitions: [{
      className: 'Audio',
      fields: {
        aprovado: { type: 'Boolean' }, autor: text, likes: number, views: number, cat: number,
        duration: text, audiofile: { type: 'File' },
      },
      classLevelPermissions: { find: { '*': true }, get: { '*': true }, update: { '*': true } },
    }],
  },
});
