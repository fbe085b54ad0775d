/*
 * Content provider for the download data under DownloadDAOSchema.AUTHORITY, whose DAO manager is
 * built from the shared SCHEMA instance.
 */
package com.telvonia.download.dao;

import com.telvonia.db.content.DAOContentProvider;
import com.telvonia.db.dao.DAOManager;

public class DownloadContentProvider extends DAOContentProvider {

    public DownloadContentProvider() {
        super(DownloadDAOSchema.AUTHORITY);
    }

    @Override
    protected DAOManager createDAOManager() {
        return new DAOManager(DownloadDAOSchema.SCHEMA);
    }
}
