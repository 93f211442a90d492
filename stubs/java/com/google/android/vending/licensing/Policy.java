/* Stand-in for the Play licensing library's Policy (no registry serves it): the reasons a licence answer gives. */
package com.google.android.vending.licensing;

public interface Policy {
    int NOT_LICENSED = 0x0231;
    int RETRY = 0x0123;
}
