# The API services of the server, bound as _<name>Api in the script context, under their names without the "_".

for _name in list(globals().keys()):
    if _name.startswith('_') and _name.endswith('Api'):
        globals()[_name[1:]] = globals()[_name]
