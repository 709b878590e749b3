package reportdata;

public class ReportBuilder {
}
