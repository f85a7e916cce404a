/*
 * Checks that the spreadsheet export escapes cell text that would otherwise be read as a formula.
 */
package com.torrotro.xlrelease.excel;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class ExportTest {

    @Test
    public void prefixesFormulaLikeCells() {
        // An anonymous subclass fills the export's hooks: a header cell, a column width and one
        // content cell whose text starts with "=".
        Export export = new Export() {
            @Override
            protected void addHeaderRow() {
                sheet.createRow(rowIndex++).createCell(0).setCellValue("Title");
            }

            @Override
            protected void setColumnsWidth() {
                sheet.setColumnWidth(0, numberOfCharacter(20));
            }

            @Override
            protected void addContent() {
                sheet.createRow(rowIndex++).createCell(0).setCellValue("=HYPERLINK(\"http://x\")");
            }
        };

        // Reading the workbook is expected to return a sheet with the header in row 0 and the
        // content in row 1.
        Sheet sheet = export.getWorkBook().getSheetAt(0);

        assertEquals("Title", sheet.getRow(0).getCell(0).getStringCellValue());
        // The stored text gains a leading apostrophe, so the spreadsheet shows it as text instead
        // of evaluating it.
        assertEquals("'=HYPERLINK(\"http://x\")", sheet.getRow(1).getCell(0).getStringCellValue());
    }
}
