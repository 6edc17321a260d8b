// Stand-in for the IDE host's project manager: the list of open projects and their closing.
package com.intellij.openapi.project;

import com.intellij.openapi.Disposer;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.ex.ProjectManagerEx;
import com.intellij.util.messages.Topic;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class ProjectManager {
    public static final Topic<ProjectManagerListener> TOPIC = Topic.create("project manager", ProjectManagerListener.class);

    protected final List<Project> projects = new CopyOnWriteArrayList<>();

    public static ProjectManager getInstance() {
        return ProjectManagerEx.getInstanceEx();
    }

    public Project[] getOpenProjects() {
        return projects.toArray(new Project[0]);
    }

    public boolean closeAndDispose(Project project) {
        if (!projects.remove(project)) return false;
        // Sends only projectClosed here; the platform's closing also sends projectClosing to
        // listeners beforehand.
        ApplicationManager.getApplication().getMessageBus().syncPublisher(TOPIC).projectClosed(project);
        Disposer.dispose(project);
        return true;
    }
}
