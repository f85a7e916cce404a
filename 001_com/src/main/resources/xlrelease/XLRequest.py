# An HTTP request sent with the JDK's HttpURLConnection; send() gives an XLResponse.
from java.io import ByteArrayOutputStream as _ByteArrayOutputStream
from java.lang import String as _JavaString
from java.net import URL as _URL, Proxy as _Proxy, InetSocketAddress as _InetSocketAddress
from java.util import Base64 as _Base64


class XLRequest(object):

    def __init__(self, url, method='GET', body=None, username=None, password=None, content_type=None,
                 headers=None, proxy_host=None, proxy_port=None):
        self.url = url
        self.method = method
        self.body = body
        self.username = username
        self.password = password
        self.content_type = content_type
        self.headers = headers or {}
        self.proxy_host = proxy_host
        self.proxy_port = proxy_port

    def send(self):
        if self.proxy_host:
            proxy = _Proxy(_Proxy.Type.HTTP, _InetSocketAddress(self.proxy_host, int(self.proxy_port or 80)))
            connection = _URL(self.url).openConnection(proxy)
        else:
            connection = _URL(self.url).openConnection()
        connection.setRequestMethod(self.method)
        if self.username:
            token = '%s:%s' % (self.username, self.password or '')
            connection.setRequestProperty('Authorization', 'Basic ' + _Base64.getEncoder().encodeToString(_JavaString(token).getBytes('UTF-8')))
        if self.content_type:
            connection.setRequestProperty('Content-Type', self.content_type)
        for name in self.headers:
            connection.setRequestProperty(name, self.headers[name])
        if self.body is not None:
            connection.setDoOutput(True)
            output = connection.getOutputStream()
            output.write(_JavaString(unicode(self.body)).getBytes('UTF-8'))
            output.close()
        status = connection.getResponseCode()
        stream = connection.getErrorStream() if status >= 400 else connection.getInputStream()
        content = _ByteArrayOutputStream()
        if stream is not None:
            buffer = bytearray(8192)
            count = stream.read(buffer)
            while count > 0:
                content.write(buffer, 0, count)
                count = stream.read(buffer)
            stream.close()
        headers = {}
        for name in connection.getHeaderFields().keySet():
            if name is not None:
                headers[name] = connection.getHeaderField(name)
        return XLResponse(status, content.toString('UTF-8'), headers)
