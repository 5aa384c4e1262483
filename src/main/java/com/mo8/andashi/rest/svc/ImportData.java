/*
 * Defines the one-method contract each table importer follows to read CSV lines into the database.
 */
package com.mo8.andashi.rest.svc;

import android.content.Context;

import com.lidroid.xutils.exception.DbException;
import com.mo8.andashi.utils.CSVParseException;

import java.io.BufferedReader;
import java.io.IOException;

public interface ImportData {
    void import2db(Context context, BufferedReader br) throws IOException, DbException, CSVParseException;
}
