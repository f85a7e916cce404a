// Stands in for the maker's library: Joda date-times as ISO 8601 text.
package com.torrotro.xltype.serialization.xstream;

import org.joda.time.DateTime;

public class DateTimeAdapter {

    public String marshal(DateTime dateTime) {
        return dateTime == null ? null : dateTime.toString();
    }

    public DateTime unmarshal(String text) {
        return text == null ? null : DateTime.parse(text);
    }
}
