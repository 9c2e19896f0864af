[YouTrack] Workflow message limit exceeded
