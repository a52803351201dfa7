package ru.tormetix.activation.pilot;

final class PilotPolicy {
    // A fixture notice applies while blocked and started in this boot; times are elapsedRealtime millis and -1 is never.
    static boolean valid(boolean blocked,long started,long now){return blocked&&started>=0&&started<=now;}
    // Back closes a user-opened notice at once unless parked; parked, only after 5 seconds on screen.
    static boolean closable(boolean parked,long shown,long now){return !parked||now-shown>=5000;}
}
