/*
 * Declares accessors for an entry pairing a domain with a username and password; its id has no
 * setter.
 */
package com.telvonia.download.dao;

public interface DomainDAO {

    long getId();

    String getDomain();
    void setDomain(String domain);

    String getUsername();
    void setUsername(String username);

    String getPassword();
    void setPassword(String password);
}
