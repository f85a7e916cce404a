# The variables of the release, of its folders and of the server, under the names scripts use; changes made
# through them go back to the maps of the script context.


def _binding(name, default):
    scope = globals()
    return scope[name] if name in scope.keys() else default

releaseVariables = _binding('_releaseVariables', {})
folderVariables = _binding('_folderVariables', {})
globalVariables = _binding('_globalVariables', {})
