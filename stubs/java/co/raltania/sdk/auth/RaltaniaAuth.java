// Stand-in for co.raltania.sdk.auth.RaltaniaAuth, the sign-in part of the SDK, which is not rebuilt
// here: it holds the signed-in user, none until the app's sign-in sets one.
package co.raltania.sdk.auth;

public class RaltaniaAuth {
    /** A signed-in user. */
    public static class User {
        private final String uid;

        public User(String uid) {
            this.uid = uid;
        }

        public String getUid() {
            return uid;
        }
    }

    private static final RaltaniaAuth INSTANCE = new RaltaniaAuth();

    private volatile User currentUser;

    public static RaltaniaAuth getInstance() {
        return INSTANCE;
    }

    /** The signed-in user, or null when nobody is signed in. */
    public User getCurrentUser() {
        return currentUser;
    }

    /** Called by the app's sign-in with the user who signed in, or null on sign-out. */
    public void setCurrentUser(User user) {
        currentUser = user;
    }
}
