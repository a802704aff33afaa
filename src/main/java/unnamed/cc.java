package unnamed;

public class cc {
}
