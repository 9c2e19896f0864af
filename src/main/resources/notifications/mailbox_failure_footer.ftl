--
You receive this message because you maintain a mail rule of YouTrack's mail integration.
