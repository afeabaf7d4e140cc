package serial;

public interface Serializer {}
