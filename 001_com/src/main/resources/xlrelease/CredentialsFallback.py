# The credentials a task gives, or else those of its server (a configuration as a dict).


class CredentialsFallback(object):

    def __init__(self, server, username=None, password=None):
        self.server = server
        self.username = username
        self.password = password

    def getCredentials(self):
        if self.username:
            return {'username': self.username, 'password': self.password}
        if self.server is None:
            return {'username': None, 'password': None}
        return {'username': self.server.get('username'), 'password': self.server.get('password')}
