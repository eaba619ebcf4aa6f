package manage.components;

/**
 * Controller that a screen skeleton can hold a reference to.
 */
public class JYViewController {
}
