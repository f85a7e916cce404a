# The answer to an XLRequest: the status code, the body as text and the headers.


class XLResponse(object):

    def __init__(self, status, content, headers=None):
        self.status = status
        self.content = content
        self.headers = headers or {}

    def read(self):
        return self.content

    def isSuccessful(self):
        return 200 <= self.status < 400

    def errorDump(self):
        print 'Status: %s' % self.status
        print 'Response: %s' % self.content
