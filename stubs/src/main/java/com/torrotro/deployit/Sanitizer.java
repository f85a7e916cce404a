// Stands in for the maker's library: makes text safe to show in an HTML page by escaping markup.
package com.torrotro.deployit;

import org.springframework.web.util.HtmlUtils;

public class Sanitizer {

    public static String sanitize(String text) {
        return text == null ? null : HtmlUtils.htmlEscape(text);
    }
}
