package com.caltarex.fc.impl;

/**
 * Package-private class with no fields or methods.
 */
class FCListenerManager$1 {}
