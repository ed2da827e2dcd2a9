package de.fraunhofer.fokus.fame.sand;

/** @noinspection ALL*/
public final class R {
    private R() {}
}
