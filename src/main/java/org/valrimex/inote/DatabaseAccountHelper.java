/*
 * Plain holder of integer column positions for an account row's fields; nothing here assigns them,
 * so each starts at 0.
 */
package org.valrimex.inote;

class DatabaseAccountHelper 
{
    int deletedColumn;
    int dirtyColumn;
    int idColumn;
    int accountNameColumn;
    int displayNameColumn;
    int nameColumn;
    int etagColumn;
    int colorColumn;
    int syncColumn;
    int hideColumn;
    int sync1Column;
    int sync2Column;
    int sync3Column;
}
