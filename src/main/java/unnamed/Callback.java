package unnamed;

public interface Callback {
  void handle(CallbackPayload data);
}
