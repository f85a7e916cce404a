// Stands in for the maker's library: the Python snippets run before scripts (logger, conversion of bindings).
package com.torrotro.platform.script.jython;

public final class Syntactic {

    private static final Snippet LOGGER_LIB = new Snippet(String.join("\n",
            "try:",
            "    logger",
            "except NameError:",
            "    from org.slf4j import LoggerFactory as _LoggerFactory",
            "    logger = _LoggerFactory.getLogger('xlrelease.script')",
            ""));

    /**
     * Defines _wrapBinding (Java map, set or list to its Python counterpart) and _unwrapBinding (back to Java).
     */
    private static final Snippet WRAPPER_LIB = new Snippet(String.join("\n",
            "from java.util import Map as _JavaMap, Set as _JavaSet, List as _JavaList",
            "from java.util import HashMap as _HashMap, HashSet as _HashSet, ArrayList as _ArrayList",
            "def _wrapBinding(value):",
            "    if isinstance(value, (dict, set, list)):",
            "        return value",
            "    if isinstance(value, _JavaMap):",
            "        return dict((k, value.get(k)) for k in value.keySet())",
            "    if isinstance(value, _JavaSet):",
            "        return set(value)",
            "    if isinstance(value, _JavaList):",
            "        return list(value)",
            "    return value",
            "def _unwrapBinding(value):",
            "    if isinstance(value, dict):",
            "        result = _HashMap()",
            "        for k, v in value.items():",
            "            result.put(k, v)",
            "        return result",
            "    if isinstance(value, (set, frozenset)):",
            "        return _HashSet(value)",
            "    if isinstance(value, (list, tuple)):",
            "        return _ArrayList(value)",
            "    return value",
            ""));

    private Syntactic() {
    }

    public static Snippet loggerLib() {
        return LOGGER_LIB;
    }

    public static Snippet wrapperLib() {
        return WRAPPER_LIB;
    }

    public static final class Snippet {
        private final String content;

        public Snippet(String content) {
            this.content = content;
        }

        public String scriptContent() {
            return content;
        }
    }
}
