package de.fendedor.fokus.fame.sand_ardplayer_adapter;

/** @noinspection ALL*/
public final class R {
    private R() {}
}
