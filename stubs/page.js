// Stand-in for the web page that holds the signing applets: __SIGN_APPLET__, the document with its
// cookie and the form, whose submit button prints the form's fields. The JVM's system properties
// documentId, mimetype, identifier and token, when given, set the values of the same names.
function property(name, value) {
	return String(java.lang.System.getProperty(name, value));
}

var form = {
	token: { value: property('token', '<application><applicant>Ivan Petrov Ivanov</applicant></application>') },
	stamp: { value: new Date().toISOString() },
	signed: { value: '' },
	submit: {
		click: function () {
			for (var name in form) {
				if (form[name].value !== undefined) {
					java.lang.System.out.println('[page] submitted ' + name + ' = ' + form[name].value);
				}
			}
		}
	}
};

var document = {
	cookie: 'JSESSIONID=stand-in',
	getElementById: function (id) {
		return id === 'signForm' ? form : null;
	}
};

var __SIGN_APPLET__ = {
	formId: 'signForm',
	sourceTokenId: 'token',
	stampTokenId: 'stamp',
	signedTokenId: 'signed',
	submitButtonId: 'submit',
	documentId: property('documentId', 'application.pdf'),
	mimetype: property('mimetype', 'application/pdf'),
	documentName: '',
	signServletURL: 'http://127.0.0.1:8765/sign',
	identifier: property('identifier', '7501010010'),
	appletInit: 0,
	signCancelled: 0,
	showAjaxLoader: function () {
		java.lang.System.out.println('[page] loader shown');
	},
	hideAjaxLoader: function () {
		java.lang.System.out.println('[page] loader hidden');
	}
};
