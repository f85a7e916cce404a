/*
 * Writes Markdown line by line to a PrintStream. Block writers print whole lines at once, and the
 * static helpers only build link, anchor and code strings for callers to pass into those writers.
 */
package com.torrotro.xlrelease.doc;

import java.io.PrintStream;
import java.util.Arrays;
import java.util.stream.Collectors;

/**
 * Writes Markdown lines (headers, tables, items and bullet points) to a stream.
 */
public class MarkdownWriter {
    private final PrintStream out;

    public MarkdownWriter(PrintStream out) {
        this.out = out;
    }

    /**
     * A null text prints an empty line instead of the word "null".
     */
    public void write(String text) {
        out.println(text == null ? "" : text);
    }

    public void writeEmptyLine() {
        out.println();
    }

    public void writeHeader1(String title) {
        writeHeader("#", title);
    }

    public void writeHeader2(String title) {
        writeHeader("##", title);
    }

    public void writeHeader3(String title) {
        writeHeader("###", title);
    }

    /**
     * The blank line after the title keeps the header apart from the block that follows.
     */
    private void writeHeader(String level, String title) {
        out.println(level + " " + title);
        out.println();
    }

    /**
     * For columns "Name", "Type" this prints "| Name | Type |" then "| --- | --- |", one dash cell
     * per column.
     */
    public void writeTableHeader(String... columns) {
        writeTableRow((Object[]) columns);
        writeTableRow(Arrays.stream(columns).map(c -> "---").toArray());
    }

    public void writeTableRow(Object... cells) {
        out.println("| " + Arrays.stream(cells).map(MarkdownWriter::cell).collect(Collectors.joining(" | ")) + " |");
    }

    /** A line of its own, e.g. "**Label:** Release", ending in a Markdown line break. */
    public void writeItem(String name, Object value) {
        // The two trailing spaces make a Markdown line break; a null value prints as "null".
        out.println("**" + name + ":** " + value + "  ");
    }

    public void writeBulletPoint(String name, Object value) {
        out.println("* " + name + ": " + value);
    }

    public static String link(String text, String target) {
        return "[" + text + "](" + target + ")";
    }

    /** The link target of a header in the same page. */
    public static String anchor(String header) {
        // Lower-cases and replaces only spaces, e.g. "Release Notes" gives "#release-notes"; other
        // punctuation is kept as is.
        return "#" + header.toLowerCase().replace(' ', '-');
    }

    public static String code(String text) {
        return "`" + text + "`";
    }

    private static String cell(Object value) {
        // Pipes are escaped so they do not split the cell, and newlines become spaces because a
        // row must stay on one line; null gives an empty cell.
        return value == null ? "" : value.toString().replace("|", "\\|").replace('\n', ' ');
    }
}
