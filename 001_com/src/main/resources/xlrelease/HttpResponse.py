# The answer to an HttpRequest: the status code, the body as text and the headers.


class HttpResponse(object):

    def __init__(self, status, response, headers=None):
        self.status = status
        self.response = response
        self.headers = headers or {}

    def getStatus(self):
        return self.status

    def getResponse(self):
        return self.response

    def getHeaders(self):
        return self.headers

    def isSuccessful(self):
        return 200 <= self.status < 400

    def errorDump(self):
        print 'Status: %s' % self.status
        print 'Response: %s' % self.response
