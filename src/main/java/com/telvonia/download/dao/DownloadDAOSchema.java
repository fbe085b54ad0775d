/*
 * Defines the download schema over the DownloadDAO interface, named ezdl.db, along with the
 * provider authority and a shared SCHEMA instance.
 */
package com.telvonia.download.dao;

import com.telvonia.db.dao.DAOSchema;

public class DownloadDAOSchema extends DAOSchema {
    public static final String AUTHORITY = "com.telvonia.download.provider.easynews";
    public static final DownloadDAOSchema SCHEMA = new DownloadDAOSchema();

    public DownloadDAOSchema() {
        super("ezdl.db", 2, DownloadDAO.class);
    }
}
