/*
 * Stand-in: the short name under which the SDK calls greenDAO's IdentityScopeType.
 */
package de.greenrobot.dao;

import de.greenrobot.dao.identityscope.IdentityScopeType;

public enum n {
    None(IdentityScopeType.None), Session(IdentityScopeType.Session);

    final IdentityScopeType type;

    n(IdentityScopeType type) {
        this.type = type;
    }
}
