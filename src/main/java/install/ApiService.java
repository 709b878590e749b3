package install;

public class ApiService {
}
