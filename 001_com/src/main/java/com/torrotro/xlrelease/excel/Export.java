/*
 * Base for XLSX exports. Subclasses write the header row, column widths and content into the
 * shared sheet, advancing rowIndex as they go. getWorkBook runs those steps in that order on a
 * fresh workbook. Before returning, it prefixes formula-like string cells with an apostrophe.
 */
package com.torrotro.xlrelease.excel;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public abstract class Export {
    protected XSSFWorkbook workBook;

    protected XSSFSheet sheet;

    protected int rowIndex = 0;

    public Export() {
        workBook = new XSSFWorkbook();
        sheet = workBook.createSheet();
    }

    protected abstract void addContent();

    protected abstract void setColumnsWidth();

    protected abstract void addHeaderRow();

    public Workbook getWorkBook() {
        workBook = new XSSFWorkbook();
        sheet = workBook.createSheet();
        try {
            addHeaderRow();
            setColumnsWidth();
            addContent();
            preventDynamicDataExchangeAttack(workBook);
            return workBook;
        } finally {
            // rowIndex is reset even when a step throws, so the next call starts again at row
            // zero.
            rowIndex = 0;
        }
    }

    /**
     * POI column widths are counted in 1/256ths of a character, so 10 characters gives 2560.
     */
    public static int numberOfCharacter(final int number) {
        return number * 256;
    }

    public static void preventDynamicDataExchangeAttack(XSSFWorkbook workBook) {
        // Matches trimmed text of at least two characters that starts with =, @, -, " or +. For
        // example, "=SUM(A1)" becomes "'=SUM(A1)", while a lone "-" is left unchanged.
        String pattern = "^(=|@|-|\"|\\+).+$";
        for (Sheet sheet : workBook) {
            for (Row row : sheet) {
                for (Cell cell : row) {
                    XSSFCell xssfcell = (XSSFCell) cell;
                    if (xssfcell.getCellTypeEnum() == CellType.STRING &&
                            xssfcell.toString().trim().matches(pattern)) {
                        xssfcell.setCellValue("'" + xssfcell.getStringCellValue());
                    }
                }
            }
        }
    }
}
