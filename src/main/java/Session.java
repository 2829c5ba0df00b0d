/** The level index that GameWorld.setLevel stores and GameWorld.enterState reads. */
class Session { static int level; }
