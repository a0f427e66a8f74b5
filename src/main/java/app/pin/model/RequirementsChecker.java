package app.pin.model;

/**
 * Steps through Requirement checks one by one, with pass or fail reported per requirement.
 */
public interface RequirementsChecker {
    void startChecks();
    void finishChecks();
    Requirement getNextRequirement();
    void onRequirementMet(Requirement requirement);
    void onRequirementFailed(Requirement requirement);
}
