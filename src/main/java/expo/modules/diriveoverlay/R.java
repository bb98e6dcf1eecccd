package expo.modules.diriveoverlay;

public final class R {

    private R() {
    }
}
