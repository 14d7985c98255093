// Stand-in for the key-management SDK's server environments (com.andes.crypto.enums.EnvironmentType).
package com.andes.crypto.enums;

public enum EnvironmentType {
    DEVELOP, PRODUCT
}
