# Requests to the server of a configuration (a dict with url and, optionally, username, password, proxyHost and
# proxyPort); the path given to each call is appended to its url.


class HttpRequest(object):

    def __init__(self, params, username=None, password=None):
        self.params = params
        credentials = CredentialsFallback(params, username, password).getCredentials()
        self.username = credentials['username']
        self.password = credentials['password']

    def get(self, context='', **options):
        return self.doRequest('GET', context, None, **options)

    def post(self, context='', body=None, **options):
        return self.doRequest('POST', context, body, **options)

    def put(self, context='', body=None, **options):
        return self.doRequest('PUT', context, body, **options)

    def delete(self, context='', **options):
        return self.doRequest('DELETE', context, None, **options)

    def doRequest(self, method, context='', body=None, contentType='application/json', headers=None):
        url = self.params.get('url').rstrip('/') + (context or '')
        response = XLRequest(url, method, body, self.username, self.password, contentType, headers,
                             self.params.get('proxyHost'), self.params.get('proxyPort')).send()
        return HttpResponse(response.status, response.read(), response.headers)
