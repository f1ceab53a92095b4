package unnamed;

public interface LandmarkResult extends BaseResult {
}
