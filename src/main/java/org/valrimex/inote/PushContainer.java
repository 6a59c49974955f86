/*
 * Package-private holder that pairs an AccountBundleClass with a boolean flag.
 */
package org.valrimex.inote;

class PushContainer{
        AccountBundleClass accb;
        boolean signal;
    }
